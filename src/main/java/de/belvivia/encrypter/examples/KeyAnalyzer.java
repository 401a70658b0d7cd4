/*
 * Shows a Swing window that plots, for a chosen key file, how often each byte value occurs after
 * the key's starting offset, scaled so the most frequent value from 1 to 255 reaches 1.0. Pressing
 * the open button lets the user pick a file. calculate then reads it, fills the shared norm,
 * qualityValues, key and bundleFile fields, and repaints the inner Display panel, whose paint code
 * reads those fields only while source is non-null. The chooser's last directory is kept across
 * runs in a small text file that is read at startup and rewritten after each dialog.
 */
package de.belvivia.encrypter.examples;

import de.belvivia.encrypter.model.KeyFile;
import de.belvivia.encrypter.tools.HexTool;
import de.belvivia.encrypter.tools.KeyFileFileFilter;
import de.belvivia.encrypter.tools.KeyQualityAssessor;
import de.belvivia.encrypter.tools.Tools;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class KeyAnalyzer extends JFrame implements ActionListener {

   private final Dimension SIZE = new Dimension(440, 440);
   private final Dimension BUTTON_SIZE = new Dimension(32, 32);
   /**
    * Relative path, with Windows separators, of a file whose first line getSourcePath returns.
    */
   private final String SOURCE_FILE_NAME_CONTAINER = ".\\Tests\\Probe";
   /**
    * Absolute path of the analyzed file; null means nothing is loaded, which makes calculate do
    * nothing and limits paintComponent to the empty axes.
    */
   private String source = null;
   /**
    * File holding the chooser's last directory as its first line; it is read in init and rewritten
    * by saveLastPath.
    */
   private final String LAST_PATH = "./PATH";
   private String lastSelectedPath;
   
   /**
    * Count of each byte value divided by the largest count among values 1 to 255, so entries lie
    * in 0..1; entry 0 is never written and stays 0.
    */
   private final float[] norm = new float[256];
   /**
    * Results of KeyQualityAssessor.determineQuality: entry 0 is drawn as the blue line and shown
    * as equal distribution, and entry 1 is shown as one minus itself for scattering.
    */
   private Double[] qualityValues;
   
   private JButton btnOpen;
   private File bundleFile;
   private Image img;
   /**
    * Whole file content, including any bytes before the key starting point.
    */
   private byte[] key;
   
   private Display display;

    public static void main(String[] args) {
		try {
			new KeyAnalyzer();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public KeyAnalyzer() throws Exception {
		super();
		init();
	}

	private void init() throws Exception {
	    lastSelectedPath = "./";
	    // A missing or unreadable file leaves the default "./" in place.
	    try(BufferedReader in = new BufferedReader(new FileReader(LAST_PATH))) {
            lastSelectedPath = in.readLine();
	    } catch(Exception e) {}
        ImageIcon icon = new ImageIcon(loadImage("open.png"));
        btnOpen = new JButton(icon);
        btnOpen.setPreferredSize(BUTTON_SIZE);
        btnOpen.addActionListener(this);
        btnOpen.setBorder(null);
        btnOpen.setRolloverIcon(new ImageIcon(loadImage("openOver.png")));
        btnOpen.setToolTipText("Select a key file");
        // Display's own init adds btnOpen to itself, so the button has to exist before this line.
        display = new Display();
        
        // source is still null here, so this call changes nothing; it takes effect when
        // actionPerformed calls it after a file is chosen.
        calculate();

		setPreferredSize(SIZE);
		setTitle("Rel. frequency of byte values");
	    img = loadImage("appIcon.png");
		setIconImage(img);
		getContentPane().setLayout(new GridBagLayout());

		getContentPane().add(display, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the packed frame on the screen; e.g. a 1920 px wide screen and a 440 px wide
		// frame give x = 960 - 220 = 740.
		setLocation(screenSize.width / 2 - getWidth() / 2, screenSize.height / 2 - getHeight() / 2);
		this.setVisible(true);
	}
	
	/**
	 * Reads the whole file into key, tallies the bytes from KeyFile.getKeyStartingPoint(key) to
	 * the end into 256 counters, and normalizes them into norm. It then asks KeyQualityAssessor
	 * for qualityValues and repaints. Exceptions propagate so that actionPerformed can clear
	 * source and report the failure.
	 */
	private void calculate() throws Exception {
        if(source != null) {
            bundleFile = new File(source);
            key = new byte[(int)bundleFile.length()];
            try(BufferedInputStream bis = new BufferedInputStream(new FileInputStream(source))) {
                bis.read(key);
            }
            int[] counts = new int[256];
            int max = 0;
            // Bytes before this offset are left out of the histogram, but key still holds them for
            // the quality check and the size label.
            int start = KeyFile.getKeyStartingPoint(key);
            for(int j = start; j < key.length; j++) {
                byte b = key[j];
                counts[HexTool.byteToInt(b)]++;
            }
            // Value 0 is skipped, so the maximum is taken over values 1 to 255; e.g. counts 0:9,
            // 7:4 and 200:8 give max 8, norm[200] = 1.0 and norm[7] = 0.5.
            for(int i = 1; i < counts.length; i++) {
                if(counts[i] > max) {
                    max = counts[i];
                }
            }
            for(int i = 1; i < norm.length; i++) {
                norm[i] = (float)counts[i] / max;
            }
            KeyQualityAssessor kqa = new KeyQualityAssessor();
            qualityValues = kqa.determineQuality(key);
            display.repaint();
        }
	}
	
	@Override
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			super.processWindowEvent(e);
			System.exit(0);
		} else {
			super.processWindowEvent(e);
		}
	}

    /**
     * Loads a bundled image from the images folder on the classpath; any failure, including a
     * missing resource, is swallowed and null is returned.
     */
    private Image loadImage(String imgName) {
        BufferedImage img = null;
        URL url = KeyAnalyzer.class.getResource("/de/belvivia/encrypter/images/" + imgName);
        try(InputStream fis = url.openStream()) {
            img = ImageIO.read(fis);
        } catch(Exception e) {
        }
        return img;
    }

    /**
     * Returns the first line of the file at SOURCE_FILE_NAME_CONTAINER, or null when that file
     * cannot be read or is empty.
     */
    private String getSourcePath() {
        String path = null;
        try(BufferedReader in = new BufferedReader(new FileReader(SOURCE_FILE_NAME_CONTAINER))) {
            path = in.readLine();
        } catch(Exception e) {}
        return path;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if(e.getSource().equals(btnOpen)) {
            JFileChooser fc = new JFileChooser(lastSelectedPath);
            fc.setFileFilter(new KeyFileFileFilter("Key file"));
            fc.setAcceptAllFileFilterUsed(false);
            int returnVal = fc.showOpenDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                source = fc.getSelectedFile().getAbsolutePath();
                try {
                    calculate();
                } catch(Exception x) {
                    source = null;
                    JOptionPane.showMessageDialog(this, "Calculation failed", "Key analyzer", JOptionPane.ERROR_MESSAGE);                
                }
            }
            // Runs whether the dialog was approved or cancelled, so the directory the user browsed
            // to is remembered either way.
            lastSelectedPath = fc.getCurrentDirectory().getAbsolutePath();
            saveLastPath();
        }
    }
    
    /**
     * Overwrites LAST_PATH with the directory followed by CRLF; write errors are ignored, so a
     * failure only loses the remembered path.
     */
    private void saveLastPath() {
        try(BufferedWriter out = new BufferedWriter(new FileWriter(LAST_PATH))) {
            out.write(lastSelectedPath + "\r\n");
        } catch(Exception e) {}
    }
    
    /**
     * Draws the histogram in a plot whose x axis maps byte value v to pixel LEFT_BORDER + v and
     * whose y axis maps 0..1 to y0..y0 - DY.
     */
    class Display extends JPanel {

        private final int LEFT_BORDER = 30;
        private final int RIGHT_BORDER = 30;
        private final int TOP_BORDER = 30;
        private final int BOTTOM_BORDER = 30;
        /**
         * Tick values on the x axis; the last one, 255, also serves as the plot width in pixels.
         */
        private final int[] HORI_TEXTS = {0,64,128,192,255};

        public Display() {
            super();
            init();
        }

        private void init() {
            setLayout(new GridBagLayout());
            // Puts the open button near the top right, 130 px down and 50 px in from the right
            // edge.
            add(btnOpen, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(130, 0, 0, 50), 0, 0));
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            int hMax = getHeight();
            final int y0 = hMax - BOTTOM_BORDER;
            // With both borders at 30, DY equals the plot height y0 - TOP_BORDER; e.g. a 400 px
            // tall panel gives y0 = 370 and DY = 340, so a norm of 0.5 is drawn at y 200.
            final int DY = y0 - BOTTOM_BORDER;
            g.setColor(Color.WHITE);
            g.fillRect(LEFT_BORDER, TOP_BORDER, HORI_TEXTS[HORI_TEXTS.length-1], y0 - TOP_BORDER);
            // Draws the app icon in the top right corner, inside the right border.
            g.drawImage(img, getWidth() - RIGHT_BORDER - img.getWidth(null), TOP_BORDER, null);

            g.setColor(Color.BLACK);
            if(source != null) {
                g.setColor(new Color(128, 128, 255, 20));
                // Shades a band from the plot top down by DY * (1 - qualityValues[1]); e.g. 0.9
                // with DY 340 gives a 34 px band.
                g.fillRect(LEFT_BORDER, TOP_BORDER, HORI_TEXTS[HORI_TEXTS.length-1], (int)(DY * (1.0 - qualityValues[1])));
                int y = (int)(y0 - DY * qualityValues[0]);
                g.setColor(Color.BLUE);
                g.drawLine(LEFT_BORDER, y, LEFT_BORDER + HORI_TEXTS[HORI_TEXTS.length-1], y);
                g.setColor(Color.BLACK);
                // Joins neighboring values i and i+1 for i from 1 to 254, so the polyline runs
                // from value 1 to value 255 and value 0 is not drawn.
                for(int i = 1; i < norm.length-1; i++) {
                    g.drawLine(LEFT_BORDER + i, (int)(y0 - DY * norm[i]), LEFT_BORDER + i + 1, (int)(y0 - DY * norm[i+1]));
                }
            }
            g.drawLine(LEFT_BORDER, y0, LEFT_BORDER + HORI_TEXTS[HORI_TEXTS.length-1], y0);
            g.drawLine(LEFT_BORDER, y0, LEFT_BORDER, TOP_BORDER);
            FontMetrics fm = g.getFontMetrics();
            int y = y0 + fm.getHeight();
            for(int j = 0; j < HORI_TEXTS.length; j++) {
                String str = Integer.toString(HORI_TEXTS[j]);
                int x0 = LEFT_BORDER + HORI_TEXTS[j];
                // Centers each tick label under its tick.
                int x = x0 - fm.stringWidth(str)/2;
                g.drawLine(x0, y0 - 2, x0, y0 + 2);
                g.drawString(str, x, y);
            }
            int x = LEFT_BORDER - 2;
            // Y ticks at 0.1 steps up to 1.0; labels are right-aligned 4 px left of the tick mark
            // and shifted down by half a text height.
            for(int j = 1; j <= 10; j++) {
                String str = Tools.getFormatted("%1$3.1f", j / 10.0);
                y = y0 - (int)(DY * j / 10.0);
                g.drawLine(x, y, x + 4, y);
                g.drawString(str, x - 4 - fm.stringWidth(str), y + fm.getHeight()/2);
            }
            // Text block anchored 120 px from the right and 100 px from the bottom; its lines are
            // offset from that point in multiples of the font height.
            final int leftTextBorder = getWidth() - 120;
            final int topTextBorder = getHeight() - 100;
            if(source != null) {
                g.drawString("Analyzed key bundle:", leftTextBorder, topTextBorder - 6 * fm.getHeight());
                g.drawString(bundleFile.getName(), leftTextBorder, topTextBorder - 5 * fm.getHeight());
                g.drawString("Key bundle size:", leftTextBorder, topTextBorder - 3 * fm.getHeight());
                // Size of KeyFile.getPureKeyData(key) in units of 1024 bytes, rounded; e.g. 16000
                // bytes gives 15.625 and shows 16kB.
                g.drawString(Integer.toString(Math.round(KeyFile.getPureKeyData(key).length/1024.0F)) + "kB", leftTextBorder, topTextBorder - 2 * fm.getHeight());
                g.drawString("Equal distribution", leftTextBorder, topTextBorder);
                g.drawString(Tools.getFormatted("%1$6.4f", qualityValues[0]), leftTextBorder, topTextBorder + fm.getHeight());
                g.drawString("Scattering", leftTextBorder, topTextBorder + 3 * fm.getHeight());
                // Scattering is shown as 1 - qualityValues[1], the same fraction as the shaded
                // band's height.
                g.drawString(Tools.getFormatted("%1$6.4f", 1.0 - qualityValues[1]), leftTextBorder, topTextBorder + 4 * fm.getHeight());
            }
        }
        
    }

}
