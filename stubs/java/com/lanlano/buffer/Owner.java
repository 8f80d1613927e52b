// Stands in for the media engine's sample owner, which a transform only requires to be present.
package com.lanlano.buffer;

public interface Owner {
}
