package com.privetec.irlinkLite.gui.remote;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * SAX parser forced to believe that its the end of the stream 
 * when finds \0 byte in it. 
 */
class NullTerminatedInputStream extends FilterInputStream {
    
    private boolean eof = false;
    
    public NullTerminatedInputStream(InputStream in) {
        super(in);
    }

	/**
	 * Zero bytes at the end of a chunk are cut off, and the next read reports -1 once, or this one
	 * when the chunk held nothing else. After that, eof is cleared so the following parse continues
	 * on the same connection. A zero is recognised only at the end of the bytes read.
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		
		if (eof) {
			eof = false;
			return -1;
		}
		int iCount = super.read(b, off, len);
		
		// shorten the buffer if terminator found
		for (;iCount > 0 && b[off + iCount - 1] == 0; iCount--)
			this.eof = true;
		// a terminator that arrived alone is the end of the stream at once
		if (iCount == 0 && eof) {
			eof = false;
			return -1;
		}

		return iCount;
	}

	@Override
	public int read() throws IOException {
		
		if (eof) {
			eof = false;
			return -1;
		}
		
		int ret = super.read();
		// end of stream, reported once
		if (ret == 0)
			return -1;
		return ret;
	}

	/**
	 * Does not close the wrapped stream, so the socket stays open when the parser closes its
	 * input.
	 */
	public void close() throws IOException {
	}
	
	private void printBuffer(byte[] b, int off, int len) {
		if (len <= 0 ) {
			System.out.print("no data read");
			return;
		}
		for (int i = 0; i < len; i++)  {
			switch((char)b[off + i]) {
			case 10: 
				System.out.print("\\n");
				break;
			case 13:
				System.out.print("\\r");
				break;
			default:
				System.out.print((char)b[off + i]);
			}
		}
		System.out.println();
	}
}
