/*
 * Runs on its own thread to load two text feeds through URL connections and build the clsBlock
 * tree: a "|"-separated sectors feed whose rows become children of the root, then a
 * comma-separated symbols feed whose rows are attached under the sector named in their SECTOR
 * column. In each feed the first line names the columns and later fields are matched to it by
 * position. When both loads succeed the tree is optimised and handed to the applet; progress and
 * errors go to the display's status lines.
 */
package heatmap;

import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.StringTokenizer;

public class clsDataset extends Thread {
	private	clsBlock	Blocks;
	private	clsDisplay	Display;
	private heatmapApplet App;

	public String	urlSectors;
	public String	urlSymbols;

	/**
	 * Static, so once a load turns it off, every later dataset, in this or another thread, runs
	 * without status messages.
	 */
	static boolean	showStatus=true;
	/**
	 * Static and shared by all datasets; picks whether VOLUME or VALUE becomes each symbol's size.
	 */
	static int	 		blockMode;
	static final int	BLOCK_MODE_VOL=0;
	static final int	BLOCK_MODE_VAL=1;
	static ThreadGroup tg=new ThreadGroup("grp1");

	public clsDataset(heatmapApplet parent, clsDisplay dDisplay) {
		// Each thread joins the shared group and is named with its creation time.
		super(tg,new Date(System.currentTimeMillis()).toString());
		Blocks=new clsBlock();
		Display=dDisplay;
		App=parent;
	}

	private int setStatus(String sMsg) {
		return Display.setStatus(sMsg);
	}

	private void setStatus(String sMsg, int index) {
		Display.setStatus(sMsg,index);
	}

	public static void setBlockMode(int mode) {
		clsDataset.blockMode=mode;
	}

	private int getBlockMode() {
		return clsDataset.blockMode;
	}

	public void run() {
		// The && means symbols load only after sectors succeed, since symbols need sectors as
		// parents.
		if (getSectors(urlSectors) && getSymbols(urlSymbols)) {
			if (showStatus) setStatus("Calculating layout...");
			Blocks.optimise();
			App.setData(Blocks);
		}
	}

	public boolean getSectors(String sURL) {
		int iStatus=-1;
		DataInputStream dataURL=null;
		try {
			if (showStatus) setStatus("Connecting to Tickerline...");
			URL objURL = new URL(sURL);

			URLConnection conURL = objURL.openConnection();
			conURL.setUseCaches(false);
			dataURL = new DataInputStream(conURL.getInputStream());
			if (showStatus) iStatus = setStatus("Loading SECTORS... ");
			// A null first line makes the tokenizer throw, and the catch reports a failed load.
			String s = dataURL.readLine();
			StringTokenizer tokHeader = new StringTokenizer(s,"|");
			String[] sHeader=new String[tokHeader.countTokens()];
			String sToken;
			int i=0;
			while (tokHeader.hasMoreTokens()) {
				sToken=tokHeader.nextToken();
				sHeader[i]=sToken;
				i++;
			}
			while ((s = dataURL.readLine()) != null) {
				if (s.trim().length()>0) {
					// StringTokenizer treats adjacent delimiters as one, so an empty field is
					// skipped and later values shift one column left.
					StringTokenizer tokData = new StringTokenizer(s,"|");
					clsBlock newSector=new clsBlock();
					i=0;
					while (tokData.hasMoreTokens()) {
						sToken=tokData.nextToken();
						// Fields beyond the header are logged, not stored.
						if (i >= sHeader.length) {
							System.out.println("ERROR in sectors feed: "+s);
						} else if (sToken != null) {
							newSector.AddValue(sHeader[i],sToken);
						}
						i++;
					}
					// Sizes are still zero here; they grow as symbols are added later.
					Blocks.addChild(newSector);
				}
			}
			dataURL.close();
			if (showStatus) setStatus("Loading SECTORS... successful",iStatus);
			return true;

		} catch (Exception e) {
			// Close the feed left open by a failed read.
			try {
				if (dataURL != null) dataURL.close();
			} catch (Exception eClose) {
			}
			if (showStatus) {
				setStatus("Loading SECTORS... FAILED",iStatus);
				setStatus("Trace: " + e.toString());
				System.out.println("Error reading SECTORS: "+e);
				Display.repaint();
			}
			return false;
		}
	}

	public boolean getSymbols(String sURL) {
		int iStatus=-1;
		DataInputStream dataURL=null;
		try {
			if (showStatus) iStatus=setStatus("Loading SYMBOLS...");

			URL objURL = new URL(sURL);

			URLConnection conURL = objURL.openConnection();
			conURL.setUseCaches(false);
			dataURL = new DataInputStream(conURL.getInputStream());
			String s = dataURL.readLine();
			StringTokenizer tokHeader = new StringTokenizer(s,",");
			String[] sHeader=new String[tokHeader.countTokens()];
			String sToken;
			int i=0;
			while (tokHeader.hasMoreTokens()) {
				sToken=tokHeader.nextToken();
				sHeader[i]=sToken;
				i++;
			}
			// Reset the root's move extremes before the new symbols arrive.
			Blocks.maxPMove=0;
			Blocks.maxNMove=0;
			float volume=0;
			float value=0;
			while ((s = dataURL.readLine()) != null) {
				if (s.trim().length()>0) {
					StringTokenizer tokData = new StringTokenizer(s,",");
					clsBlock newBlock=new clsBlock();
					String sCol,sParentID=null;

					i=0;
					while (tokData.hasMoreTokens()) {
						// A row with more fields than the header throws here, as does a
						// non-numeric number field below, and the catch then fails the whole load.
						sCol=sHeader[i];
						sToken=tokData.nextToken();
						if (sCol.equals("NAME")) {
							newBlock.name=sToken;
						} else
						if (sCol.equals("SECTOR")) {
							sParentID=sToken;
						} else
						if (sCol.equals("FULLNAME")) {
							newBlock.fullname=sToken;
						} else
						if (sCol.equals("RP")) {
							newBlock.price=Float.valueOf(sToken).floatValue();
						} else
						if (sCol.equals("MOVE")) {
							newBlock.move=Float.valueOf(sToken).floatValue();
						} else
						if (sCol.equals("PMOVE")) {
							newBlock.pmove=Float.valueOf(sToken).floatValue();
						} else
						if (sCol.equals("VOLUME")) {
							volume=Float.valueOf(sToken).floatValue();
						} else
						if (sCol.equals("VALUE")) {
							value=Float.valueOf(sToken).floatValue();
						}
						// Reapplied after every column, so size ends with the last volume or value
						// read whatever the column order.
						if (getBlockMode() == clsDataset.BLOCK_MODE_VOL) {
							newBlock.size=volume;
						} else if (getBlockMode() == clsDataset.BLOCK_MODE_VAL) {
							newBlock.size=value;
						}
						// AddValue also stores NAME and SECTOR, so the symbol's sector field holds
						// its parent's name.
						newBlock.AddValue(sCol,sToken);
						i++;
					}
					if (sParentID != null) {
						try {
							// FindChild returns null for an unknown sector, so addChild throws and
							// the row is skipped with a warning; a row without SECTOR is dropped.
							// Adding pushes the symbol's size up to its sector and the root.
							FindChild(sParentID).addChild(newBlock);
						} catch (Exception e) {
							System.out.println("WARNING: "+sParentID+" not found");
						}
					}
				}
			}
			dataURL.close();
			if (showStatus) {
				setStatus("Loading SYMBOLS... successful",iStatus);
				showStatus=false;
			}
			return true;

		} catch (Exception e) {
			// Close the feed left open by a failed read.
			try {
				if (dataURL != null) dataURL.close();
			} catch (Exception eClose) {
			}
			if (showStatus) {
				setStatus("Loading SYMBOLS... failed",iStatus);
				setStatus("Trace: " + e.toString());
				System.out.println("Error reading STOCK SYMBOLS: "+e);
				Display.repaint();
			}
			return false;
		}
	}

	/**
	 * Index of the last sector found; consecutive symbols from one sector then match on the first
	 * comparison.
	 */
	private int iLastBlockFind=0;

	/**
	 * Case-insensitive search of the root's children, starting at the last hit and wrapping round:
	 * with five sectors and a last hit at 3 it checks 3, 4, then 0, 1, 2. Setting i past the end
	 * stops each loop on the first match. Returns null if none match.
	 */
	public clsBlock FindChild(String sKey) {
		int i,iFound=-1;

		for (i=iLastBlockFind; i<Blocks.children.length; i++) {
			if (Blocks.children[i].name.equalsIgnoreCase(sKey)) {
				iFound=i;
				i=Blocks.children.length;
			}
		}

		if (iFound < 0) {
			for (i=0; i<iLastBlockFind; i++) {
				if (Blocks.children[i].name.equalsIgnoreCase(sKey)) {
					iFound=i;
					i=iLastBlockFind;
				}
			}
		}

		if (iFound >= 0) {
			iLastBlockFind=iFound;
			return Blocks.children[iFound];
		} else {
			return null;
		}
	}

	/**
	 * Drops only the space character; tabs and other whitespace stay.
	 */
	private String RemoveSpaces(String sInput) {
		String sOut="";
		for(int iChar=0; iChar<sInput.length();iChar++){
			if (sInput.charAt(iChar)!=' ')
			sOut=sOut + sInput.charAt(iChar);
		}
		return sOut;
	}
}
