package com.mz.jix;

import android.opengl.GLES10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's GL, which Robolectric lacks: reports a maximum texture size.
 */
@Implements(GLES10.class)
public class ShadowGLES10
{
    static final int kMaxTextureSize = 2048;

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset)
    {
        if (pname == GLES10.GL_MAX_TEXTURE_SIZE) {
            params[offset] = kMaxTextureSize;
        }
    }
}
