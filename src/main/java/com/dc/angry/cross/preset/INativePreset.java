package com.dc.angry.cross.preset;

import com.dc.angry.cross.ano.ReturnReference;

/**
 * The native object every engine can reach without a reference of its own: it is registered as
 * reference -1.
 */
public interface INativePreset {

    /**
     * Finds a service by its external name (an ExternalApiMapper key) and extra; the engine gets a
     * reference typed by that name's interface.
     */
    @ReturnReference("{export=$1}")
    Object findService(String beanName, String extra);
}
