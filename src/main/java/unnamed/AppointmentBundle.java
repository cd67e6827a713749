/*
 * Packs a batch of appointments into a typed service message. writeTo emits the type byte, then
 * each appointment from items: with all five record types for type 1, and with only its key and a
 * zero count for type 2. The stream constructor reads the type and rebuilds appointments into the
 * appointments vector. Outgoing bundles therefore use items, and incoming ones use appointments.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class AppointmentBundle implements ServiceMessage {
    public byte type=0;
    private Vector items;
    public Vector appointments;

    public AppointmentBundle(byte type,Vector items) {
        this.type=type;
        this.items=items;
    }

    public AppointmentBundle(InputStream in) throws IOException { readFrom(in); }

    /**
     * Any other type leaves appointments empty. Reading stops when available() reports no bytes,
     * so it relies on the stream reporting what remains.
     */
    private void readFrom(InputStream in) throws IOException {
        type=(byte)in.read();
        appointments=new Vector();
        switch (type) {
        case 1:
        case 2:
            while (in.available()>0) {
                Appointment appointment=new Appointment(in);
                appointments.addElement(appointment);
            }
            break;
        }
    }
    
    public final void writeTo(OutputStream out) throws IOException {
        out.write(type);
        switch (type) {
        case 1:
            for (int i=0; i<items.size(); i++) {
                Appointment appointment=(Appointment)items.elementAt(i);
                appointment.writeTo(out,new byte[] { 1,2,3,4,5 });
            }
            break;
            
        case 2:
            for (int i=0; i<items.size(); i++) {
                Appointment appointment=(Appointment)items.elementAt(i);
                appointment.writeTo(out,null);
            }
            break;
        }
    }
    
}
