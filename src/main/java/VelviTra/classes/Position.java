/*
 * A block position.
 */
package VelviTra.classes;

/** The x, y and z of a block. */
public record Position(int x, int y, int z) {
}
