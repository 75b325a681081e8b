package evdelia.example.soundlibrary.wout.ack;

/**
 * Callback interface notified when a sound transmission has finished.
 */
public interface Communication {
    /**
     * This method is a Call back method.
     */
    void communicator();
}
