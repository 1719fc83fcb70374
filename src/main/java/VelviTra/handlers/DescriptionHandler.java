/*
 * Holds the tooltip description modifications the server sent, keyed by item id.
 */
package VelviTra.handlers;

import java.util.HashMap;
import java.util.Map;

/** Server-sent tooltip descriptions for items. */
public class DescriptionHandler {

    /** Item id to its modifications; an entry may be null. */
    public static final Map<String, DescModification[]> tooltipItemIdMap = new HashMap<>();

    public static void emptyTooltipData() {
        tooltipItemIdMap.clear();
    }

    /** One modification of a tooltip, such as a line to append. */
    public static class DescModification {
        public String type;
        public String value;
    }

    /** Told when descriptions were refreshed for the given items of a screen. */
    public interface DescriptionRefreshCallback {
        void onDescriptionRefresh(String[] itemIds, String title);
    }
}
