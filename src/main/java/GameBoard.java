/*
 * Loads the popo.png image, ignoring any load failure, and allocates a 19-by-4 integer grid with
 * the cursor at row 0, column 0.
 */
import javax.microedition.lcdui.Image;

final class GameBoard {
    Image image;
    int[][] grid;
    int cursorRow = 0;
    int cursorCol = 0;

    public GameBoard() {
        try {
            image = Image.createImage("/popo.png");
        } catch (Exception e) { }
        grid = new int[19][4];
    }
}
