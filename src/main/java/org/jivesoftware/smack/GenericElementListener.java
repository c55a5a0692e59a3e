/*
 * Adapts a handler for one element type to untyped elements: processElement casts with the stored
 * class, so a mismatched element raises ClassCastException before process runs.
 */
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Element;

public abstract class GenericElementListener<E extends Element> {

    public final Class<? extends E> elementClass;

    public GenericElementListener(Class<? extends E> elementClass) {
        this.elementClass = elementClass;
    }

    public final void processElement(Element element) {
        @SuppressWarnings("unchecked")
        E packet = (E) elementClass.cast(element);
        process(packet);
    }

    public abstract void process(E element);
}
