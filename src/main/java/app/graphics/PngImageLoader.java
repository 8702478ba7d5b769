package app.graphics;

import android.content.Context;
import android.graphics.Bitmap;

import f.a.a.h_2;
import f.a.a.o.k.h.j_2;

public final class PngImageLoader extends f.a.a.o.k.i.d_2 {

    public PngImageLoader(final Context context) {
        // PNG is lossless, so Android ignores the quality value 100.
        super(new f.a.a.o.k.e.b_2(Bitmap.CompressFormat.PNG, 100), new j_2(h_2.a(context).b()));
    }
}
