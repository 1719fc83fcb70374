/*
 * A flip the backend sent, identified by its auction id.
 */
package VelviTra.commands.models;

/** A flip as received from the backend. */
public class FlipData {
    public String Id;
}
