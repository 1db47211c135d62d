package com.wellevex.nosdk.channel;

/**
 * Receives the channel chosen in the login chooser.
 */
public interface ChannelHandler {
    void onChannelSelected(ChannelType channelType);
}
