/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle.exceptions;

/** Returned by a handle that can not answer: the host answers 404. */
public interface CouldNotHandle {
}
