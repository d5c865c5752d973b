/*
 * Starts the applet on feed files written here and checks what clsDataset builds and clsDisplay
 * draws from them.
 */
package heatmap;

import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class heatmapAppletTest {
	/**
	 * The sectors feed is pipe-separated with a header line, while the symbols feed is
	 * comma-separated; the tests expect only MINE and BANK to end up under the root.
	 */
	static final String SECTORS="NAME|SECTOR\nBANK|Banks\nMINE|Mining\nTECH|Technology\n";
	// bank after MINE makes FindChild wrap round; FOOD is no sector and TECH gets no symbols.
	static final String SYMBOLS="NAME,SECTOR,FULLNAME,RP,MOVE,PMOVE,VOLUME,VALUE\n"
		+ "AAA,MINE,Alpha Mines,100,6,6.38,100,9000\n"
		+ "BBB,bank,Beta Bank,50,-1,-2.5,250,1000\n"
		+ "CCC,MINE,Gamma Mines,20,0,0,200,3000\n"
		+ "DDD,FOOD,Delta Foods,10,1,1,50,500\n";

	@Rule public TemporaryFolder tmp=new TemporaryFolder();

	/**
	 * showStatus is static, so it is set before each test to keep one test's value from reaching
	 * the next.
	 */
	@Before public void resetStatus() {
		clsDataset.showStatus=true;
	}

	/**
	 * Each feed is written as UTF-8 into the test's temporary folder, and its file URI is passed
	 * as a URL parameter.
	 */
	private String feed(String sName, String sText) throws Exception {
		File f=tmp.newFile(sName);
		Files.write(f.toPath(),sText.getBytes("UTF-8"));
		return f.toURI().toString();
	}

	/**
	 * Starts the applet with these parameters and waits for its dataset thread.
	 */
	private clsDisplay start(String sSectors, String sSymbols, String sMode) throws Exception {
		final Properties params=new Properties();
		params.setProperty("urlSectors",sSectors);
		params.setProperty("urlSymbols",sSymbols);
		if (sMode != null) params.setProperty("blockMode",sMode);
		heatmapApplet app=new heatmapApplet();
		// The stub answers getParameter from params, so an unset blockMode comes back null and
		// init picks volume mode.
		app.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return null; }
			public URL getCodeBase() { return null; }
			public String getParameter(String sName) { return params.getProperty(sName); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int w, int h) { }
		});
		app.init();
		// The dataset runs on its own thread, so the test waits up to ten seconds for it before
		// reading the display.
		app.Dataset.join(10000);
		// init adds the display as the applet's only component.
		return (clsDisplay)app.getComponent(0);
	}

	private clsDisplay startAndPaint() throws Exception {
		clsDisplay d=start(feed("s.txt",SECTORS),feed("y.csv",SYMBOLS),null);
		// paint lays out from getSize, so the size must be set first; the symbols then get 400 by
		// 280 above the 20-pixel foot.
		d.setSize(400,300);
		d.paint(new BufferedImage(400,300,BufferedImage.TYPE_INT_RGB).getGraphics());
		return d;
	}

	private static String names(clsBlock b) {
		String s="";
		for (int i=0; i<b.children.length; i++) s+=b.children[i].name+" ";
		return s.trim();
	}

	/**
	 * By volume, MINE totals 200+100=300 and BANK 250, so the expected order is largest first; the
	 * root total is 550 because DDD is skipped.
	 */
	@Test public void startsFromParametersAndDisplaysSortedTree() throws Exception {
		clsDisplay d=start(feed("s.txt",SECTORS),feed("y.csv",SYMBOLS),null);
		assertNotNull(d.Root);
		assertEquals("MINE BANK",names(d.Root));
		assertEquals("CCC AAA",names(d.Root.children[0]));
		assertEquals(550,d.Root.size,0);
	}

	@Test public void symbolsAttachToTheirSectorsAndUnknownIsSkipped() throws Exception {
		clsDisplay d=start(feed("s.txt",SECTORS),feed("y.csv",SYMBOLS),null);
		clsBlock bank=d.Root.children[1];
		assertEquals("BBB",names(bank));
		assertEquals("Banks",bank.children[0].getSector());
		assertEquals(250,bank.size,0);
	}

	/**
	 * By value, AAA (9000) now precedes CCC (3000), and the total is 9000+1000+3000=13000.
	 */
	@Test public void valueModeSizesByValue() throws Exception {
		clsDisplay d=start(feed("s.txt",SECTORS),feed("y.csv",SYMBOLS),"VALUE");
		assertEquals("AAA CCC",names(d.Root.children[0]));
		assertEquals(13000,d.Root.size,0);
	}

	@Test public void layoutKeepsDrawnSymbolsInsideTheirSector() throws Exception {
		clsDisplay d=startAndPaint();
		int iDrawn=0;
		for (int i=0; i<d.Root.children.length; i++) {
			clsBlock s=d.Root.children[i];
			Rectangle r=new Rectangle(s.x,s.y,s.w,s.h);
			assertTrue(r.width > 0 && r.y+r.height <= 300-clsDisplay.FOOT_HEIGHT);
			for (int j=0; j<s.children.length; j++) {
				clsBlock b=s.children[j];
				if (b.w > 0 && b.h > 0) {
					assertTrue(b.name,r.contains(new Rectangle(b.x,b.y,b.w,b.h)));
					iDrawn++;
				}
			}
		}
		// AAA, BBB and CCC are drawn; DDD has no sector and TECH is not in the tree.
		assertEquals(3,iDrawn);
	}

	@Test public void shadesRiseFallAndNoMove() throws Exception {
		clsDisplay d=startAndPaint();
		clsBlock[] mine=d.Root.children[0].children;
		// CCC at 0 gives level 0, black; AAA at 6.38 gives 6.38*255/5 ≈ 325, capped at 255 green;
		// BBB at -2.5 gives 127.5, truncated to 127 red.
		assertEquals(new Color(0,0,0),mine[0].shade);
		assertEquals(new Color(0,255,0),mine[1].shade);
		assertEquals(new Color(127,0,0),d.Root.children[1].children[0].shade);
	}

	@Test public void hoverDescribesTheSymbolUnderTheMouse() throws Exception {
		clsDisplay d=startAndPaint();
		clsBlock b=d.Root.children[1].children[0];
		// Moving to the centre of BBB's block must name its sector, Banks, through getSector.
		d.mouseMoved(new MouseEvent(d,MouseEvent.MOUSE_MOVED,0,0,b.x+b.w/2,b.y+b.h/2,0,false));
		assertEquals("Banks - " + b.toString(),d.sHover);
		// y=295 lies in the foot strip below 280, where no symbol is laid out, so the line clears.
		d.mouseMoved(new MouseEvent(d,MouseEvent.MOUSE_MOVED,0,0,5,295,0,false));
		assertEquals("",d.sHover);
	}

	@Test public void unreadableSectorsFeedFails() throws Exception {
		// none.txt is never created, so the read fails, and the last two status lines must be the
		// failure and its trace.
		clsDisplay d=start(new File(tmp.getRoot(),"none.txt").toURI().toString(),feed("y.csv",SYMBOLS),null);
		int n=d.vStatus.size();
		assertEquals("Loading SECTORS... FAILED",d.vStatus.elementAt(n-2));
		assertTrue(((String)d.vStatus.elementAt(n-1)).startsWith("Trace: "));
		assertNull(d.Root);
	}

	@Test public void unreadableSymbolsFeedFailsAfterSectorsLoad() throws Exception {
		clsDisplay d=start(feed("s.txt",SECTORS),new File(tmp.getRoot(),"none.csv").toURI().toString(),null);
		assertTrue(d.vStatus.contains("Loading SECTORS... successful"));
		int n=d.vStatus.size();
		assertEquals("Loading SYMBOLS... failed",d.vStatus.elementAt(n-2));
		assertTrue(((String)d.vStatus.elementAt(n-1)).startsWith("Trace: "));
		assertNull(d.Root);
	}
}
