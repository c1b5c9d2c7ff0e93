/**
 * A map cell, by column and row in tiles.
 */
public class Cell {
    public int column;
    public int row;

    public Cell(int column, int row) {
        this.column = column;
        this.row = row;
    }
}
