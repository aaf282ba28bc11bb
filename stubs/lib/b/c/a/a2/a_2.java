// Stand-in for the analytics SDK: the events it is given stay in memory, where a run can
// read them; nothing is sent.
package b.c.a.a2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class a_2 {
    /** Settings of the last builder that initialised the service; null before that. */
    public static volatile b_2 settings;
    /** Events reported so far, oldest first. */
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static void b(int type, String eventId, LinkedHashMap<String, String> fields) {
        events.add(new Event(type, eventId, new LinkedHashMap<>(fields)));
    }

    public static class Event {
        public final int type;
        public final String eventId;
        public final LinkedHashMap<String, String> fields;

        Event(int type, String eventId, LinkedHashMap<String, String> fields) {
            this.type = type;
            this.eventId = eventId;
            this.fields = fields;
        }
    }
}
