// Stand-in for the audio-jack card reader SDK's message handler (only declared by its callers).
package com.symevan;

public class MessageHandler {
}
