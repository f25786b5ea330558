package services.common;

import java.util.ArrayList;

/** A client of a Play service; it keeps the callbacks that still wait for an answer. */
public class ServiceClient {
    public final ArrayList<PendingCallback> callbacks = new ArrayList<>();
}
