/*
 * Java thread that passes two native handles, a thread procedure and its data, to a native entry
 * point when it runs.
 */
package com.mz.jix;

import java.security.InvalidParameterException;

// Thread that runs a native thread procedure with its data.
public class NativeThread extends Thread
{
	private long _threadProc;
	private long _data;

	public NativeThread(String theName, long threadProc, long data )
	{
		setName(theName);
		// A zero procedure handle is rejected here, so run never receives one.
		if (threadProc == 0)
		{
			throw new InvalidParameterException("Handle cannot be null.");
		}

		_threadProc = threadProc;
		_data = data;
	}

	@Override
	public void run()
	{
		nativeThreadProc( _threadProc, _data);
	}

	private static native void nativeThreadProc( long threadProc, long data );
}
