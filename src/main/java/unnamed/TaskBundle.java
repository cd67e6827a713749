/*
 * Serializes a type byte followed by tasks. Reading fills tasks, while writing draws from items,
 * so the two lists are separate.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A typed list of tasks, read from or written to a stream.
 */
public final class TaskBundle implements ServiceMessage {
	public byte type = 0;
	public Vector tasks;
	private Vector items;	
	public TaskBundle(byte inType, Vector items) {
		this.type = inType;		
		this.items = items;
	}
	public TaskBundle(InputStream inInput) throws IOException {
		readFrom(inInput);
	}
	private void readFrom(InputStream inInput) throws IOException {	
		type = (byte)inInput.read();
		tasks = new Vector();
		switch (type) {
			case 1:
			case 2:
				// Tasks are parsed until available() reports zero, so the input must signal its
				// end that way. A ProgressInputStream does this at its announced length.
				while (inInput.available() > 0) {
					tasks.addElement(new Task(inInput));
				}
				break;
			default:
				break;		
		}
	}
	public final void writeTo(OutputStream inOutput) throws IOException {
		inOutput.write(type);
		byte seq[];
		Task t;
		switch (type) {
			case 1:	
			// Type 1 passes this fixed sequence to every Task.writeTo, and type 2 passes null. Any
			// other type writes only the type byte.
			seq = new byte[]{1,2,3,4,5,6,7};		
			for (int i = 0; i < items.size(); i++) {
				t = (Task)items.elementAt(i);
				t.writeTo(inOutput, seq);
			}
			break;
			case 2:
			for (int i = 0; i < items.size(); i++) {
				t = (Task)items.elementAt(i);
				t.writeTo(inOutput, null);
			}
			break;
			default:
			break;
		}
	}
}
