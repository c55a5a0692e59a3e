// Stand-in for the liblinphone SDK's Reason: why a call failed.
package org.linphone.core;

public enum Reason {
    None, NoResponse, Declined, NotFound, Busy, BadGateway, IOError
}
