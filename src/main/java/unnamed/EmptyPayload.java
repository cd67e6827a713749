/*
 * A ServiceMessage whose writeTo writes nothing to the output stream, so it serializes to zero
 * bytes.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class EmptyPayload implements ServiceMessage {

	public final void writeTo(OutputStream output) throws IOException {    
    }//end writeTo(OutputStream)
    
}//end EmptyPayload
