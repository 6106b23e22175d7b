// Stand-in for FMOD's Java class (FMOD is not served by any registry): it keeps the context that
// the audio engine would use, and nothing plays.
package org.fmod;

import android.content.Context;

public class FMOD
{
    private static Context _context = null;

    public static void init(Context context)
    {
        _context = context.getApplicationContext();
    }

    public static void close()
    {
        _context = null;
    }
}
