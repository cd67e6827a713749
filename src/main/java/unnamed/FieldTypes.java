package unnamed;

public interface FieldTypes extends PacketCallback {
    public static final FieldTypes typeA = new EmptyPayload();
    public static final FieldTypes typeB = new EmptyPayload();
}
