package com.dc.angry.base.ex;

/**
 * Marks an exception as an expected business outcome (a refused order, a user-center error, ...)
 * rather than a fault of the SDK. It declares nothing; each exception keeps its own code and text.
 */
public interface IBusinessException {
}
