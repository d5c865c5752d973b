/*
 * The applet the host starts: one clsDisplay fills it, and a clsDataset thread loads the feeds
 * named by the urlSectors and urlSymbols parameters and hands the tree back through setData.
 */
package heatmap;

import java.applet.Applet;
import java.awt.BorderLayout;

public class heatmapApplet extends Applet {
	private	clsDisplay	Display;
	clsDataset	Dataset;

	public void init() {
		setLayout(new BorderLayout());
		Display=new clsDisplay();
		add(Display,BorderLayout.CENTER);
		// VALUE sizes each symbol by value; anything else, or no parameter, by volume.
		if ("VALUE".equals(getParameter("blockMode"))) {
			clsDataset.setBlockMode(clsDataset.BLOCK_MODE_VAL);
		} else {
			clsDataset.setBlockMode(clsDataset.BLOCK_MODE_VOL);
		}
		Dataset=new clsDataset(this,Display);
		Dataset.urlSectors=getParameter("urlSectors");
		Dataset.urlSymbols=getParameter("urlSymbols");
		Dataset.start();
	}

	public void setData(clsBlock Blocks) {
		Display.setData(Blocks);
	}
}
