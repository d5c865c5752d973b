/*
 * Draws the heatmap: until a tree arrives, the status lines that clsDataset reports; then each
 * sector's rectangle and each drawn symbol filled with a shade of its pmove, with a foot line
 * below that describes the symbol under the mouse.
 */
package heatmap;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public class clsDisplay extends Canvas implements MouseMotionListener {
	static final int	FOOT_HEIGHT=20;
	/**
	 * A pmove of this many percent or more, up or down, is shaded at full strength.
	 */
	static final float	FULL_MOVE=5;

	Vector		vStatus=new Vector();
	clsBlock	Root;
	String		sHover="";
	/**
	 * Canvas size of the last layout; null until the current tree is laid out.
	 */
	private	Dimension	dLayout;

	public clsDisplay() {
		setBackground(Color.white);
		addMouseMotionListener(this);
	}

	public int setStatus(String sMsg) {
		setStatus(sMsg,-1);
		return vStatus.size()-1;
	}

	/**
	 * Replaces the line at index, or appends when index is out of range.
	 */
	public void setStatus(String sMsg, int index) {
		if (index >= 0 && index < vStatus.size()) {
			vStatus.setElementAt(sMsg,index);
		} else {
			vStatus.addElement(sMsg);
		}
		repaint();
	}

	public void setData(clsBlock root) {
		Root=root;
		dLayout=null;
		repaint();
	}

	/**
	 * Black for no move, green for a rise and red for a fall, stronger up to FULL_MOVE percent.
	 */
	static Color getShade(float fPMove) {
		int iLevel=(int)Math.min(255,Math.abs(fPMove)*255/FULL_MOVE);
		if (fPMove > 0) return new Color(0,iLevel,0);
		return new Color(iLevel,0,0);
	}

	public void paint(Graphics g) {
		Dimension d=getSize();
		FontMetrics fm=g.getFontMetrics();
		g.setColor(Color.black);
		if (Root == null) {
			for (int i=0; i<vStatus.size(); i++) {
				g.drawString((String)vStatus.elementAt(i),5,(i+1)*fm.getHeight());
			}
			return;
		}
		if (!d.equals(dLayout)) {
			// calcLayout changes its rectangle in place and saves only the positions below the
			// sectors.
			Root.calcLayout(new Rectangle(0,0,d.width,d.height-FOOT_HEIGHT));
			Root.saveChildPositions();
			dLayout=d;
		}
		for (int i=0; i<Root.children.length; i++) {
			clsBlock sector=Root.children[i];
			if (sector.w <= 0 || sector.h <= 0) continue;
			g.setColor(Color.gray);
			g.drawRect(sector.x,sector.y,sector.w-1,sector.h-1);
			for (int j=0; j<sector.children.length; j++) {
				clsBlock b=sector.children[j];
				if (b.w <= 0 || b.h <= 0) continue;
				b.shade=getShade(b.pmove);
				g.setColor(b.shade);
				g.fillRect(b.x,b.y,b.w-1,b.h-1);
				int iWidth=fm.stringWidth(b.name);
				if (iWidth+4 <= b.w && fm.getHeight() <= b.h) {
					g.setColor(Color.white);
					g.drawString(b.name,b.x+(b.w-iWidth)/2,b.y+(b.h+fm.getAscent()-fm.getDescent())/2);
				}
			}
		}
		g.setColor(Color.black);
		g.drawString(sHover,5,d.height-fm.getDescent()-2);
	}

	public void mouseMoved(MouseEvent e) {
		String sLine="";
		if (Root != null) {
			for (int i=0; i<Root.children.length; i++) {
				clsBlock[] symbols=Root.children[i].children;
				for (int j=0; j<symbols.length; j++) {
					clsBlock b=symbols[j];
					if (b.w > 0 && b.h > 0 && new Rectangle(b.x,b.y,b.w,b.h).contains(e.getPoint())) {
						sLine=b.getSector() + " - " + b.toString();
					}
				}
			}
		}
		if (!sLine.equals(sHover)) {
			sHover=sLine;
			Dimension d=getSize();
			repaint(0,d.height-FOOT_HEIGHT,d.width,FOOT_HEIGHT);
		}
	}

	public void mouseDragged(MouseEvent e) {
	}
}
