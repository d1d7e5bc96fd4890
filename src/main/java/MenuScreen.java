/*
 * Keeps a high-score table of names and scores in a record store and lets the player type a name
 * for a new score one letter cell at a time. The constructor loads the table once; after that the
 * two index-aligned Vectors are the working copy, and saveTable writes them back whole after each
 * confirmed entry. setNewScore switches to name entry. Keys then change, move, add or delete
 * letters, and confirmName inserts the score, trims the table to tableSize and saves it. The owner
 * supplies layout sizes, labels and the way back to its menu, and paint draws only while the
 * owner's menu field points at this screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The high-score screen: name entry for a new score, then the table. All drawing and texts go
 * through the owner's callbacks, so it looks like the game's own menus.
 */
public final class MenuScreen extends Canvas {
    /**
     * Letters a name cell can hold, in the order UP steps through them. The ends wrap, so DOWN
     * from 'A' gives '9'.
     */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    /**
     * Layout fields the owner may set after construction. The constructor gives them the box's x
     * and width only.
     */
    public int listX;
    public int listWidth;
    public int entryX;
    public int entryWidth;
    public int headerHeight;
    public int textColor;
    public int entryTextColor;
    public int footerX;
    public int footerY;
    public int footerWidth;
    public int highlightColor;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    /**
     * Vertical offset of the first table row, counted from boxY.
     */
    private int listTop;
    private String storeName;
    private FootballzCanvas owner;
    private Font font;
    private int leftSoftKey;
    private int rightSoftKey;
    private int minNameLength;
    /**
     * Most rows the table keeps. isHighScore compares against the row at this size, and
     * confirmName cuts rows beyond it.
     */
    private int tableSize;
    /**
     * names and scores run in parallel: element i of each is one row, and both stay sorted with
     * the highest score first.
     */
    private Vector names;
    private Vector scores;
    /**
     * True from setNewScore until a name is accepted. It selects both the key handling and what
     * paint draws.
     */
    private boolean entering;
    private int newScore;
    private StringBuffer name;
    /**
     * Index of the selected cell in name. The key handling keeps it within the name, or at 0 when
     * the name is empty.
     */
    private int cursor;
    /**
     * Set on a key press during name entry and cleared on release, so the selected cell is drawn
     * pressed only while a key is down.
     */
    private boolean keyHeld;
    /**
     * Row of the score just entered, or -1 for no highlighted row.
     */
    private int newRow;
    /**
     * Index of the footer label passed to getMenuLabel, or -1 for no footer text.
     */
    private int hint;

    public MenuScreen(String name, FootballzCanvas owner, Font font, int leftSoftKey, int rightSoftKey, int minNameLength, int tableSize, int boxY, int boxWidth, int boxHeight) {
        storeName = name;
        this.owner = owner;
        this.font = font;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.minNameLength = minNameLength;
        this.tableSize = tableSize;
        this.boxY = boxY;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        // Centres the box across a 240-pixel-wide screen; a boxWidth of 200 gives boxX 20.
        boxX = (240 - boxWidth) / 2;
        listX = entryX = boxX;
        listWidth = entryWidth = boxWidth;
        // Starts with no highlighted row and no footer hint, which is how the table looks when
        // opened only to view it.
        newRow = -1;
        hint = -1;
        loadTable();
    }

    public final void setHeaderHeight(int height) {
        headerHeight = height;
    }

    // The offset is counted from boxY.
    public final void setListTop(int top) {
        listTop = top;
    }

    /**
     * A score qualifies when it is above 0 and the table has a free row or the score beats its
     * lowest entry.
     */
    public final boolean isHighScore(int score) {
        if (score <= 0) {
            return false;
        }
        // The || short-circuits, so lastElement is read only when the table is full. With five
        // rows stored, 100 against a lowest of 100 fails and 101 passes.
        return scores.size() < tableSize || score > ((Integer) scores.lastElement()).intValue();
    }

    public final void setNewScore(int score) {
        newScore = score;
        entering = true;
        // A new name starts as one 'A' with the cursor on it.
        name = new StringBuffer("A");
        cursor = 0;
        newRow = -1;
        // Label 1 is shown as the footer hint while the name is typed.
        hint = 1;
    }

    public final void activate() {
        // The screen takes the whole display, then a repaint is queued so it is drawn at once.
        setFullScreenMode(true);
        repaint();
    }

    /**
     * The store holds a single record: a count, then a name and a score for each row, highest
     * first. A missing or unreadable store gives an empty table.
     */
    private void loadTable() {
        names = new Vector();
        scores = new Vector();
        try {
            // Passing true creates the store when it does not exist yet, so a first run reads
            // nothing and keeps both Vectors empty.
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            if (store.getNumRecords() > 0) {
                // Reads record id 1, the id RMS gives the first record added to a new store, which
                // is the one saveTable adds.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                int count = in.readInt();
                for (int i = 0; i < count; i++) {
                    names.addElement(in.readUTF());
                    scores.addElement(new Integer(in.readInt()));
                }
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private void saveTable() {
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Writes the same layout loadTable reads: a count, then a UTF name and an int score
            // for each row.
            out.writeInt(names.size());
            for (int i = 0; i < names.size(); i++) {
                out.writeUTF((String) names.elementAt(i));
                out.writeInt(((Integer) scores.elementAt(i)).intValue());
            }
            byte[] record = bytes.toByteArray();
            // An empty store gets its first record, which takes id 1. Later saves overwrite that
            // record rather than adding more.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private void confirmName() {
        // A name shorter than minNameLength is refused and footer label 5 is shown; entry stays
        // open. With the last letter deleted, an empty name is refused this way.
        if (name.length() < minNameLength) {
            hint = 5;
            return;
        }
        // The new row goes below any equal score, so earlier entries keep their place.
        int row = 0;
        // Skips every row whose score is greater than or equal to the new one. A new 250 in 500,
        // 400, 300, 200, 100 lands at row 3, ahead of 200.
        while (row < scores.size() && ((Integer) scores.elementAt(row)).intValue() >= newScore) {
            row++;
        }
        names.insertElementAt(name.toString(), row);
        scores.insertElementAt(new Integer(newScore), row);
        // A sixth row pushes out the lowest: in the example above 100 is removed, leaving 500,
        // 400, 300, 250, 200.
        while (names.size() > tableSize) {
            names.removeElementAt(tableSize);
            scores.removeElementAt(tableSize);
        }
        // Saved before leaving entry mode, so the stored table already holds the new row when the
        // table is shown.
        saveTable();
        entering = false;
        // The row is kept so paint highlights it. Any qualifying score lands inside the kept rows,
        // so the row is always shown.
        newRow = row;
        hint = -1;
    }

    private void stepLetter(int step) {
        if (cursor < name.length()) {
            // Adding LETTERS.length() before the modulo keeps a negative step positive: from 'A'
            // (index 0) a step of -1 gives (0 - 1 + 36) % 36 = 35, which is '9'.
            int index = (LETTERS.indexOf(name.charAt(cursor)) + step + LETTERS.length()) % LETTERS.length();
            name.setCharAt(cursor, LETTERS.charAt(index));
        }
    }

    private int getCellWidth() {
        // One cell fits the widest capital plus the owner's indent on each side.
        return font.charWidth('W') + 2 * owner.getMenuIndent();
    }

    protected final void keyPressed(int keyCode) {
        // Soft keys are tested first and kept away from getGameAction.
        int action = keyCode == leftSoftKey || keyCode == rightSoftKey ? 0 : getGameAction(keyCode);
        if (!entering) {
            if (keyCode == leftSoftKey || action == FIRE) {
                // Once the table is showing, only the left soft key or FIRE leaves it, through the
                // owner's returnToMenu.
                owner.returnToMenu();
            }
            return;
        }
        // Marks the key as down for paint. keyReleased clears it and repaints.
        keyHeld = true;
        if (keyCode == leftSoftKey) {
            // The left soft key deletes the letter under the cursor. The cursor then steps back if
            // it now lies past the end. From "B9" with the cursor on '9', deleting leaves "B" and
            // the cursor on 'B'.
            if (cursor < name.length()) {
                name.deleteCharAt(cursor);
            }
            if (cursor > 0 && cursor >= name.length()) {
                cursor--;
            }
        } else if (keyCode == rightSoftKey || action == FIRE) {
            confirmName();
        } else if (action == UP) {
            stepLetter(1);
        } else if (action == DOWN) {
            stepLetter(-1);
        } else if (action == LEFT) {
            if (cursor > 0) {
                cursor--;
            }
        } else if (action == RIGHT) {
            // Past the last letter a new one is added while the cells still fit the entry box.
            if (cursor < name.length() - 1) {
                cursor++;
            } else if ((name.length() + 1) * getCellWidth() + 2 * owner.getMenuGap() <= entryWidth) {
                name.append('A');
                cursor = name.length() - 1;
            }
        }
        // Every key during name entry repaints, including one that changes nothing.
        repaint();
    }

    protected final void keyReleased(int keyCode) {
        // Only name entry shows a held key. The table may already have handed the display back.
        if (keyHeld) {
            keyHeld = false;
            repaint();
        }
    }

    private void drawCentered(Graphics graphics, String text, int x, int width, int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the x shift centres the text within the given
        // width.
        graphics.drawString(text, x + (width - font.stringWidth(text)) / 2, y, 20);
    }

    protected final void paint(Graphics graphics) {
        // The owner drops its menu when it takes the display back, and MicroEmulator's showNotify
        // for the owner may still paint this screen once.
        if (owner.menu != this) {
            return;
        }
        // The owner draws first, so everything this screen draws lands on top of it.
        owner.drawMenu(graphics);
        graphics.setFont(font);
        int gap = owner.getMenuGap();
        int fontHeight = font.getHeight();
        graphics.setColor(textColor);
        if (entering) {
            drawCentered(graphics, owner.getMenuLabel(0), boxX, boxWidth, boxY + gap);
            drawCentered(graphics, String.valueOf(newScore), boxX, boxWidth, boxY + gap + fontHeight);
            int cellWidth = getCellWidth();
            // Cells start one gap below the top of the entry box, which itself sits headerHeight
            // below boxY.
            int cellY = boxY + headerHeight + gap;
            owner.drawMenuBox(graphics, entryX, boxY + headerHeight, entryWidth, fontHeight + 2 * gap);
            for (int i = 0; i < name.length(); i++) {
                int cellX = entryX + gap + i * cellWidth;
                // Only the selected cell is drawn pressed, and only while a key is held. Its
                // letter is then drawn lower by the owner's menu depth.
                boolean pressed = i == cursor && keyHeld;
                owner.drawMenuButton(graphics, cellX, cellY, cellWidth, fontHeight, i == cursor, pressed);
                graphics.setColor(entryTextColor);
                graphics.drawChar(name.charAt(i), cellX + owner.getMenuIndent(), cellY + (pressed ? owner.getMenuDepth() : 0), 20);
            }
        } else {
            drawCentered(graphics, owner.getMenuLabel(4), boxX, boxWidth, boxY + gap);
        }
        // Rows are spaced fontHeight + gap apart, so row i starts at boxY + listTop + i ×
        // (fontHeight + gap).
        int rowY = boxY + listTop;
        for (int i = 0; i < names.size(); i++) {
            if (i == newRow) {
                graphics.setColor(highlightColor);
                // The highlight starts one pixel above the row's text and covers one font height
                // plus that pixel.
                graphics.fillRect(listX, rowY - 1, listWidth, fontHeight + 1);
            }
            graphics.setColor(textColor);
            graphics.drawString(new StringBuffer().append(i + 1).append(". ").append(names.elementAt(i)).toString(), listX + gap, rowY, 20);
            // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so scores line up on their right edge
            // one gap inside the list.
            graphics.drawString(scores.elementAt(i).toString(), listX + listWidth - gap, rowY, 24);
            rowY += fontHeight + gap;
        }
        // The hint label is drawn once the table rows are drawn, centred within the footer area.
        if (hint >= 0) {
            graphics.setColor(textColor);
            drawCentered(graphics, owner.getMenuLabel(hint), footerX, footerWidth, footerY);
        }
        if (entering) {
            owner.drawMenuTitle(graphics, owner.getMenuLabel(2));
            owner.drawMenuText(graphics, owner.getMenuLabel(3));
        } else {
            owner.drawMenuTitle(graphics, owner.getMenuLabel(10));
        }
    }
}
