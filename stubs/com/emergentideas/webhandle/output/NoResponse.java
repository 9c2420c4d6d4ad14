/* Stand-in for the webhandle framework. */
package com.emergentideas.webhandle.output;

/** The handle wrote the response itself. */
public class NoResponse {
}
