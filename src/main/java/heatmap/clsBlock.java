/*
 * Holds one node of a size-weighted tree (root, sector-level children, their children) and lays
 * the tree out as nested rectangles. Blocks are attached with addChild, which pushes each new size
 * up through offsetSize to every ancestor. optimise then rebuilds each level sorted by size,
 * largest first, dropping zero sizes. calcLayout relies on that order: calcLastChild picks the
 * children large enough to draw, strips of them are placed into the target rectangle, and each
 * child recurses into its own rectangle inset by a border. Extremes of pmove flow upward through
 * maxPMove and maxNMove during layout.
 */
package heatmap;

import java.awt.Color;
import java.awt.Rectangle;
import java.text.NumberFormat;
import java.util.Vector;

public class clsBlock {
	public int x=0,y=0,w=0,h=0;
	public boolean show=true;
	public Color   shade=new Color(0);
	public String  name="";
	public String  fullname="";
	public String  sector="";
	public float   size=0;
	public float   price=0;
	public float   move=0;
	public float   pmove=0;
	/**
	 * Largest positive and most negative pmove gathered from this block's undrawn children and its
	 * descendants; calcLastChild resets both on each layout.
	 */
	public float   maxPMove=0;
	public float   maxNMove=0;
	/**
	 * Total size of the children chosen for drawing by calcLastChild; calcLayout divides the
	 * rectangle's area by this, not by size.
	 */
	public float   nsize;
	public int     generation=0;

	public clsBlock  parent=null;
	public clsBlock[]  children=new clsBlock[0];

	/**
	 * rTemp holds a child's rectangle from the strip currently being tried. It is copied to
	 * rLocation only when that attempt is kept, so a rejected attempt leaves the last kept
	 * placement in rLocation.
	 */
	private Rectangle rTemp=new Rectangle();
	public  Rectangle rLocation=new Rectangle();

	/**
	 * Only NAME and SECTOR keys, matched ignoring case, are stored. An empty value is ignored, so
	 * it never clears a field already set.
	 */
	public void AddValue(String sKey, String sValue) {
		if (sValue.length()>0) {
			if (sKey.equalsIgnoreCase("SECTOR")) {
				sector=sValue;
			} else
			if (sKey.equalsIgnoreCase("NAME")) {
				name=sValue;
			}
		}
	}

	public  clsBlock() {
	}

	/**
	 * Adds the amount to this block and, recursively, to every ancestor, so each size stays the
	 * sum of what was added beneath it.
	 */
	public void offsetSize(float fByAmount) {
		size+=fByAmount;
		if (parent!=null) parent.offsetSize(fByAmount);
	}

	/**
	 * Copies the laid-out rectangle into the plain x, y, w, h fields.
	 */
	public void savePosition() {
		x=rLocation.x;
		y=rLocation.y;
		w=rLocation.width;
		h=rLocation.height;
	}

	public void saveChildPositions() {
		for (int i=0; i<children.length; i++) {
			children[i].savePosition();
		}
	}

	/**
	 * Rebuilds the child array sorted by size, largest first, and recurses into children that have
	 * their own children. Zero or negative sizes are dropped. For sizes 5, 0, 8 the list holds
	 * pairs (0,5) and (2,8), and after the sort the new array holds copies of child 2 then child
	 * 0.
	 */
	public void optimise() {
		float[] f;
		Vector v=new Vector();
		int i,j;
		for (i=0; i<children.length; i++) {
			if (children[i].size>0) {
				f = new float[2];
				f[0]=i;
				f[1]=children[i].size;
				v.addElement(f);
			}
		}
		int n=v.size();
		// Exchange sort: each pass swaps any larger later entry into position i, so position i
		// ends with the largest remaining size.
		for (i=0; i<n; i++) {
			for (j=i+1; j<n; j++) {
				float[] f1=(float[])v.elementAt(i);
				float[] f2=(float[])v.elementAt(j);
				if (f1[1] < f2[1]) {
					v.setElementAt(f2, i);
					v.setElementAt(f1, j);
				}
			}
		}
		// size and move are recomputed from the kept children only.
		size=0;
		move=0;
		clsBlock[] newchild = new clsBlock[v.size()];
		for (i=0; i<v.size(); i++) {
			f = (float[])v.elementAt(i);
			j = (int)f[0];
			// Children are copied into new blocks that take this block as parent and generation+1;
			// the grandchildren arrays are reused, not copied.
			newchild[i]=new clsBlock();
			newchild[i].name=children[j].name;
			newchild[i].fullname=children[j].fullname;
			newchild[i].sector=children[j].sector;
			newchild[i].size=children[j].size;
			newchild[i].move=children[j].move;
			newchild[i].pmove=children[j].pmove;
			newchild[i].price=children[j].price;
			newchild[i].children=children[j].children;
			newchild[i].parent=this;
			newchild[i].generation=generation+1;
			size += children[j].size;
		}
		children=newchild;
		// Each child's move is summed once the child has summed its own children.
		for (i=0; i<children.length; i++) {
			if (children[i].children.length > 0) {
				children[i].optimise();
			}
			move += children[i].move;
		}
		// Percentage move over the new size, e.g. move 3 over size 150 gives 2.
		pmove=(move / size) *100;
	}

	/**
	 * Returns the index of the last child that gets a rectangle, relying on the largest-first
	 * order from optimise. The scan stops at the first child whose share of the area would be
	 * under minArea pixels (500 at the root, 50 below). With a 100x100 target and size 2000,
	 * fMinSize is 500/10000*2000 = 100, so only children over 100 are drawn. Returns -1 if none
	 * qualify.
	 */
	private int calcLastChild(Rectangle rTarget) {
		int i,iChild;

		float minArea=500;
		if (generation > 0) minArea=50;

		float fMinSize=(minArea / (rTarget.height*rTarget.width))*size;

		nsize=0;
		for (iChild=0; iChild < children.length; iChild++) {
			if (children[iChild].size > fMinSize) {
				nsize=nsize+children[iChild].size;
			} else {
				break;
			}
		}
		maxPMove=0;
		maxNMove=0;
		// Children from the cut-off onward get an empty rectangle; those with |pmove| under 100
		// feed the move extremes.
		for (i=iChild;i<children.length;i++) {
			children[i].rLocation = new Rectangle(0,0,0,0);
			if (Math.abs(children[i].pmove) < 100) {
				maxPMove=Math.max(children[i].pmove,maxPMove);
				maxNMove=Math.min(children[i].pmove,maxNMove);
			}
		}
		// Blocks at generation 2 or deeper also push their extremes straight to the parent.
		if (generation > 1) {
			parent.maxPMove=Math.max(parent.maxPMove,maxPMove);
			parent.maxNMove=Math.min(parent.maxNMove,maxNMove);
		}
		return iChild-1;
	}

	/**
	 * Strip layout. Starting at iChild, each attempt adds one more child to a strip along the
	 * longer side of the remaining rectangle, sized by its share of totalSize, and splits the
	 * strip among its children. If the aspect of the strip's last block gets worse, the previous
	 * attempt is kept and its strip is cut from rTarget, which is changed in place.
	 */
	public void calcLayout(Rectangle rTarget) {
		if(children.length>0 && size>0) {
			boolean bVert,bImproved,bAtmptVert;
			boolean bDebug=false;
			int iChild=0,iAttempt=0;
			float fSize,fAtmptSize,fPerc,fAtmptArea,fArea,fBlockArea,fPercBlock,totalSize;
			float aspectLast=99999,aspect=99999,fSizeLast=0;
			Rectangle rAttempt,rBlock,rOffset,rTempOffset;

			int lastChild=calcLastChild(rTarget);
			totalSize=nsize;

			// Example: 200x100 target, sizes 6 and 4. One child gives a 120x100 strip, aspect 1.2.
			// Two give blocks 120x100 and 80x100, last aspect 1.25, worse, so child 0 keeps
			// 120x100 and child 1 is then placed alone in the remaining 80x100.
			while (iChild <= lastChild) {
				if(bDebug) System.out.println("Processing child "+iChild+" (Level "+generation+")...");
				fSize=0; fSizeLast=0; aspect=99999; aspectLast=99999; iAttempt=0;
				rOffset=new Rectangle();
				bImproved=true;

				// add blocks to the current strip while the aspect ratio keeps improving
				while (bImproved) {
					if(bDebug) System.out.println(" > Attempt "+iChild+" - "+(iChild+iAttempt));
					fSize+=children[iChild+iAttempt].size;
					fAtmptSize=fSize;
					rAttempt=new Rectangle(rTarget);
					bVert=(rTarget.width > rTarget.height);
					fArea=rTarget.width*rTarget.height;
					fPerc=fSize/totalSize;
					fAtmptArea=fPerc*fArea;

					if (bVert) {
						rAttempt.width=Math.round(fAtmptArea / rAttempt.height);
					} else {
						rAttempt.height = Math.round(fAtmptArea / rAttempt.width);
					}
					// A strip that rounds to zero width or height ends this strip without
					// shrinking rTarget.
					if (rAttempt.width<=0 || rAttempt.height<=0) {
						bImproved=false;
						break;
					}
					rTempOffset=new Rectangle(rAttempt);

					int i=iChild;
					while (i <= (iChild+iAttempt)) {
						fPercBlock=children[i].size/fAtmptSize;
						fAtmptArea=rAttempt.width*rAttempt.height;
						fBlockArea=fPercBlock*fAtmptArea;

						rBlock=new Rectangle(rAttempt);
						bAtmptVert=(rBlock.width > rBlock.height);
						if (bAtmptVert) {
							rBlock.width=Math.round(fBlockArea/rBlock.height);
						} else {
							rBlock.height=Math.round(fBlockArea/rBlock.width);
						}
						// aspect is overwritten per block, so after the loop it is the ratio of
						// the strip's last block, always 1 or more.
						aspect=Math.max((float)rBlock.width/(float)rBlock.height,(float)rBlock.height/(float)rBlock.width);

						if (bAtmptVert) {
							rAttempt.x=rAttempt.x+rBlock.width;
							rAttempt.width=rAttempt.width-rBlock.width;
						} else {
							rAttempt.y=rAttempt.y+rBlock.height;
							rAttempt.height=rAttempt.height-rBlock.height;
						}
						fAtmptSize=fAtmptSize-children[i].size;
						children[i].rTemp = new Rectangle(rBlock);
						i++;
					}

					if(bDebug) System.out.println("    > Aspect is "+aspect);
					if (aspect>1 && aspect<99999 && aspect > aspectLast) {
						bImproved=false;
						if (rTarget.width > rTarget.height) {
							rTarget.x=rTarget.x+rOffset.width;
							rTarget.width=rTarget.width-rOffset.width;
						} else {
							rTarget.y=rTarget.y+rOffset.height;
							rTarget.height=rTarget.height-rOffset.height;
						}
						// Backs up so the iChild++ below starts the next strip at the first child
						// of the rejected attempt; totalSize drops by the kept strip's size so
						// later shares are of what remains.
						iChild=iChild+iAttempt-1;
						totalSize=totalSize-fSizeLast;

						if(bDebug) System.out.println("    > Using previous");
						if(bDebug) System.out.println("      > Area position: "+rTarget.x+":"+rTarget.y);
						if(bDebug) System.out.println("      > Area left: "+rTarget.width+" x "+rTarget.height);
					} else {
						for (i=iChild; i<=iChild+iAttempt; i++) {
							children[i].rLocation = children[i].rTemp;
						}
						rOffset=new Rectangle(rTempOffset);
						iAttempt++;
						aspectLast=aspect;
						fSizeLast=fSize;
						// Every drawable child is now in a strip, so the current strip is consumed
						// and the outer loop ends.
						if (iChild+iAttempt > lastChild) {
							if (rTarget.width > rTarget.height) {
								rTarget.x=rTarget.x+rOffset.width;
								rTarget.width=rTarget.width-rOffset.width;
							} else {
								rTarget.y=rTarget.y+rOffset.height;
								rTarget.height=rTarget.height-rOffset.height;
							}
							iChild=iChild+iAttempt-1;
							totalSize=totalSize-fSizeLast;
							bImproved=false;
							if(bDebug) System.out.println("    > Using current");
							if(bDebug) System.out.println("      > Area position: "+rTarget.x+":"+rTarget.y);
							if(bDebug) System.out.println("      > Area left: "+rTarget.width+" x "+rTarget.height);
						}
					}
				}
				iChild++;

			}

			// Each child's rectangle is shrunk by 2 pixels and shifted by 1 to leave a border
			// before recursing; afterwards its children's positions are saved and their move
			// extremes merged here.
			for(x=0; x <  children.length; x++) {
				Rectangle r=children[x].rLocation.getBounds();
				int bw=2;
				r.width-=bw;
				r.height-=bw;
				r.x+=bw/2;
				r.y+=bw/2;
				children[x].calcLayout(r);
				maxPMove=Math.max(maxPMove,children[x].maxPMove);
				maxNMove=Math.min(maxNMove,children[x].maxNMove);
				children[x].saveChildPositions();
			}
		}
	}

	/**
	 * Blocks at generation 2 or deeper report their parent's sector; the root and its direct
	 * children report their own.
	 */
	public String getSector() {
		if (generation > 1) {
			return parent.sector;
		} else {
			return sector;
		}
	}

	/**
	 * Appends by copying into an array one longer, then adds the new block's size to this block
	 * and its ancestors.
	 */
	public void addChild(clsBlock newBlock) {
		newBlock.generation=generation+1;
		newBlock.parent=this;
		clsBlock[] newchildren=new clsBlock[children.length+1];
		System.arraycopy(children,0,newchildren,0,children.length);
		newchildren[children.length]=newBlock;
		children=newchildren;
		offsetSize(newBlock.size);
	}

	public String toString() {
		String sName=fullname;
		if (sName == "") sName=name;
		return sName + ":" +
			"  Price: " + (long)price +
			"  Vol: " + FormatNum(Math.round(size)) +
			"  Movement: " + FormatNum(move) +
			" (" + FormatDec(pmove) + "%)";
	}

	/**
	 * Truncates toward zero to two decimals: 12.349 gives 12.34 and -1.239 gives -1.23.
	 */
	private double FormatDec(double d) {
		long i=(long)(d*100);
		return i/100.0;
	}

	private String FormatNum(float f) {
		return NumberFormat.getInstance().format(f);
	}

	/**
	 * Joins names from the root down with " : ", the root's own name first.
	 */
	public String getFullName() {
		if (parent==null) {
			return name;
		} else {
			return parent.getFullName() + " : " + name;
		}
	}

	private void jbInit() throws Exception {
	}
}
