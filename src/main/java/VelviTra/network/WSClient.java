/*
 * The connection to the mod's backend; this project holds only its shared JSON reader.
 */
package VelviTra.network;

import com.google.gson.Gson;

/** Backend connection. */
public class WSClient {

    public static final Gson gson = new Gson();
}
