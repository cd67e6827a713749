package unnamed;

public interface FieldTypes extends PacketCallback {
    public static final FieldTypes outOfMemory = new EmptyPayload();
    public static final FieldTypes transmissionFailed = new EmptyPayload();
}
