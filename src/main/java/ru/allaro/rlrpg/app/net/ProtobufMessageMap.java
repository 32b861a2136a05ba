/*
 * Builds, by reflection, a map from each message-type enum value to the default instance of the
 * nested class with the matching name in a given outer class. A class matches when its simple name
 * equals the enum name minus its last four characters. The decoder uses these instances to create
 * a builder for the message type named in a wrapper. Enum values with no matching class get no
 * entry, so lookups for them return null.
 */
package ru.allaro.rlrpg.app.net;

import com.google.protobuf.Message;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProtobufMessageMap {
    /**
     * Filled once in the constructor and only read afterwards.
     */
    Map<Enum, Message> requestProtoMessageMap = new ConcurrentHashMap<Enum, Message>();

    public ProtobufMessageMap(String className, Enum[] values) {
        fillProtoMessageMap(values, className);
    }

    public Message getDefaultInstanseProtoMessage(Enum type) {
        return requestProtoMessageMap.get(type);
    }

    /**
     * For each enum value this scans every public nested class of the outer class and calls the
     * static getDefaultInstance of the match. Access and invocation failures are printed and leave
     * that value out, and a missing outer class leaves the whole map empty.
     */
    void fillProtoMessageMap(final Enum[] values, String className) {
        Class protoClass = null;
        try {
            protoClass = Class.forName(className);
            Class[] classes = protoClass.getClasses();
            for (Enum value : values) {
                 for (Class receiveClass : classes) {
                     if (getSubstring(value.name()).equals(receiveClass.getSimpleName())) {
                         Method m = null;
                         try {
                             m = receiveClass.getMethod("getDefaultInstance");
                         } catch (NoSuchMethodException e) {
                             e.printStackTrace();
                         }
                         Message res = null;
                         try {
                             res = (Message) m.invoke(null);
                             requestProtoMessageMap.put(value, res);
                         } catch (IllegalAccessException e) {
                             e.printStackTrace();
                         } catch (InvocationTargetException e) {
                             e.printStackTrace();
                         }
                     }
                 }
             }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the last four characters; e.g. an 11-character name yields its first 7, and a name
     * shorter than four characters throws.
     */
    private String getSubstring(final String enumName) {
        return enumName.substring(0, enumName.length() - 4);
    }
}
