/*
 * Swing window that takes callbacks from the key file searcher and shows what it finds. execute
 * lays out the frame and then registers it through KeyFilesSearcher.createInstance(this). The
 * searcher then pushes bundle folders, key file locations, the searching flag and found key files
 * through the receiver methods. Most of these callbacks call Display.update, which rebuilds the
 * text from the shared fields. The panel is painted green while a search runs, and closing the
 * window ends the process.
 */
package de.belvivia.encrypter.examples;

import de.belvivia.encrypter.model.KeyFileLocation;
import de.belvivia.encrypter.model.KeyFiles;
import de.belvivia.encrypter.model.KeyFilesSearchReceiver;
import de.belvivia.encrypter.processors.KeyFilesSearcher;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class KeySearchingExample extends JFrame implements KeyFilesSearchReceiver {

   private final Dimension SIZE = new Dimension(480, 480);
   private final Display display = new Display();
   private final KeyFiles keyFiles;
   {
	   // The instance initializer runs before any constructor body, so the map already exists when
	   // the searcher is registered and first calls getKeyFiles.
	   keyFiles = new KeyFiles();
   }
   public static void main(String[] args) {
		try {
			new KeySearchingExample().execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Constant true, so isSearchingAllowed always returns true.
	 */
	private final boolean searchingAllowed = true; 
	private boolean searching;
	private ArrayList<File> bundleFolders;
	private ArrayList<KeyFileLocation> keyFileLocations;

	private void execute() throws Exception {
		setPreferredSize(SIZE);
		setTitle("Keys searching example");
		getContentPane().setLayout(new GridBagLayout());

		getContentPane().add(display, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// pack must come before the centering maths, because getWidth and getHeight are only sized
		// after it; with a 1920x1080 screen and a 480x480 frame the location is (720, 300).
		pack();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(screenSize.width / 2 - getWidth() / 2, screenSize.height / 2 - getHeight() / 2);
		KeyFilesSearcher.createInstance(this);
		setVisible(true);
	}
	
	/**
    * @param foundKeyFiles the key files to merge into the own list
    */
   @Override
   public void synchronizeKeyFilesList(KeyFiles foundKeyFiles) {
       // Merges by id into the existing map: ids already present are overwritten with the found
       // entry, and entries missing from foundKeyFiles are kept.
       Iterator<Long> it = foundKeyFiles.keySet().iterator();
       while(it.hasNext()) {
           Long id = it.next();
           getKeyFiles().put(id, foundKeyFiles.get(id));
       }
       display.update();
   }

   /**
    * @return the keyFiles
    */
   @Override
   public KeyFiles getKeyFiles() {
       return keyFiles; 
   }
   

   @Override
    public void setKeyFileLocations(ArrayList<KeyFileLocation> keyFileLocations) {
        // Only stores the list without calling update, so the new locations appear on the next
        // update triggered by another callback.
        this.keyFileLocations = keyFileLocations;
    }

    @Override
    public void setKeyFileSearching(boolean searching) {
        this.searching = searching;
        display.update();
    }

    @Override
    public void setBundleFolders(ArrayList<File> bundleFolders) {
        this.bundleFolders = bundleFolders;
        display.update();
    }

    @Override
    public boolean isSearchingAllowed() {
        return searchingAllowed;
    }

    @Override
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// The default closing handling runs before the process is ended.
			super.processWindowEvent(e);
			System.exit(0);
		} else {
			super.processWindowEvent(e);
		}
	}

    class Display extends JPanel {

        private final JTextArea taResults = new JTextArea();
        public Display() {
            super();
            init();
        }

        private void init() {
            taResults.setEditable(false);
            JScrollPane scroller = new JScrollPane(taResults, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            setLayout(new GridBagLayout());
            add(scroller, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 20, 20, 20), 0, 0));
        }

        @Override
        public void paintComponent(Graphics g) {
            super.paintComponent(g);
            paintBackground(g);
        }
        
        void update() {
            // When bundleFolders is null, the "Key file locations" heading is left out, but any
            // stored locations are still appended below.
            String results = "Bundle folders found:\n" + (bundleFolders == null ? "\n" : bundleFolders.toString() + "\n\nKey file locations:\n");
            if(keyFileLocations != null) {
                ArrayList<KeyFileLocation> list = keyFileLocations;
                for(KeyFileLocation kfl : list) {
                    // Each line pads the id to 16 digits, so 42 becomes 0000000000000042, and
                    // turns doubled backslashes in the path into single ones.
                    results += expandTo(kfl.getKeyId(), 16) + " " + kfl.getKeyName() + "  --->  " + kfl.getKeyLocation().replace("\\\\", "\\") + "\n\r";
                }
            }
            taResults.setText(results);
            repaint();
        }
        
        /**
         * Left-pads with zeros to n characters and never truncates; a negative id keeps its sign
         * after the zeros, so -5 becomes 00000000000000-5.
         */
        private String expandTo(long id, int n) {
            String s = Long.toString(id);
            while(s.length() < n) {
                s = "0" + s;
            }
            return s;
        }
        
        
        private void paintBackground(Graphics g) {
            // The fill covers the whole panel, but the scroll pane sits on top with 20-pixel
            // insets, so the green shows as a frame around the text area.
            if(searching) {
                g.setColor(new Color(120, 255, 120));
                g.fillRect(0, 0, getWidth(), getHeight());
            }
        }
        
    }

}
