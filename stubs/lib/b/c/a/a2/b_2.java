// Stand-in for the analytics SDK: the builder that initialises the service. It keeps its
// settings on a_2; nothing is sent to the URL.
package b.c.a.a2;

import android.content.Context;

public class b_2 {
    public final Context context;
    public boolean optionC;
    public boolean optionD;
    public int urlType;
    public String url;

    public b_2(Context context) {
        this.context = context;
    }

    public b_2 c(boolean value) {
        optionC = value;
        return this;
    }

    public b_2 d(boolean value) {
        optionD = value;
        return this;
    }

    public b_2 b(int type, String url) {
        urlType = type;
        this.url = url;
        return this;
    }

    public void a() {
        a_2.settings = this;
    }
}
