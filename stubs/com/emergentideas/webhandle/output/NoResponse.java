/* Stand-in for the webhandle framework, written from its callers in this project. */
package com.emergentideas.webhandle.output;

/** The handle wrote the response itself. */
public class NoResponse {
}
