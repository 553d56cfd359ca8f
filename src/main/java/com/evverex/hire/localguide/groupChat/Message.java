/*
 * Holds one chat message as public fields and converts it to and from a Jackson ObjectNode with
 * matching keys. toObjectNode writes every field and the ObjectNode constructor reads each back,
 * so the two must be changed together when a field is added.
 */
package com.evverex.hire.localguide.groupChat;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.library.Constants;

public class Message {
    public String message;
    public String sender;
    public String senderType;
    public String senderImage;
    /**
     * Seconds since the epoch; the adapter multiplies by 1000 to get milliseconds.
     */
    public long time;
    public String receiver;
    public boolean synchronizedWithServer;
    public String senderPublicNick;
    public boolean errorSync;

    public Message(){}

    public ObjectNode toObjectNode(){
        ObjectNode obj = Constants.objectMapper.createObjectNode();
        obj.put("message", this.message);
        obj.put("sender", this.sender);
        obj.put("senderType", this.senderType);
        obj.put("senderImage", this.senderImage);
        obj.put("senderPublicNick", this.senderPublicNick);
        obj.put("receiver", this.receiver);
        obj.put("time", this.time);
        obj.put("synchronizedWithServer", this.synchronizedWithServer);
        obj.put("errorSync", this.errorSync);
        return obj;
    }

    /**
     * Every key must be present: get returns null for a missing key, and the following asText,
     * asLong or asBoolean call then throws.
     */
    public Message(ObjectNode n){
        this.message = n.get("message").asText();
        this.sender = n.get("sender").asText();
        this.senderType = n.get("senderType").asText();
        this.senderImage = n.get("senderImage").asText();
        this.senderPublicNick = n.get("senderPublicNick").asText();
        this.receiver = n.get("receiver").asText();
        this.time = n.get("time").asLong();
        this.synchronizedWithServer = n.get("synchronizedWithServer").asBoolean();
        this.errorSync = n.get("errorSync").asBoolean();
    }
}
