/*
 * Wraps each outgoing protobuf message in a WrapperMessage, which the base ProtobufEncoder then
 * serializes. The Type is found by matching the message class's simple name against the enum names
 * minus four characters, and a body over 256 bytes is gzipped and flagged. This mirrors
 * RlrpgProtoDecoder, which reads the same type and compressed flag to rebuild the message.
 */
package ru.allaro.rlrpg.app.net;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageV3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.protobuf.ProtobufEncoder;

import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

public class RlrpgProtoEncoder extends ProtobufEncoder {
    @Override
    protected Object encode(
            ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        GeneratedMessageV3 protoMsg = null;
        // A message whose class has no matching Type is rejected before anything is serialized.
        RlrpgProto.Type type = (RlrpgProto.Type) getType(msg, RlrpgProto.Type.values());
        if (type == null) {
            throw new IllegalArgumentException(
                    "Unknown message for send " + msg.getClass());
        }
        protoMsg = (GeneratedMessageV3) msg;
        ByteString data = protoMsg.toByteString();
        // The threshold is on the uncompressed size; e.g. a 300-byte body is gzipped and flagged,
        // while a 200-byte body is sent as is.
        boolean isCompressed = data.toByteArray().length > 256;
        if (isCompressed) {
            data = getGZipByteString(data);
        }
        RlrpgProto.WrapperMessage wrapperMessage = RlrpgProto.WrapperMessage.newBuilder()
                .setType(type)
                .setData(data)
                .setCompressed(isCompressed)
                .setSeq(111)
                .build();
        return super.encode(ctx, channel, wrapperMessage);
    }

    /**
     * Closing the gzip stream writes its trailer, so the bytes are read from baos only after
     * close.
     */
    private ByteString getGZipByteString(ByteString data) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(baos);
        gzipOutputStream.write(data.toByteArray());
        gzipOutputStream.close();
        return ByteString.copyFrom(baos.toByteArray());
    }

    /**
     * Linear search in enum order; the first matching value wins, and null means no match.
     */
    private Enum getType(Object msg, Enum[] values) {
        for (Enum value : values) {
            if (getSubstring(value.name()).equals(msg.getClass().getSimpleName())) {
                return value;
            }
        }
        return null;
    }

    private String getSubstring(final String enumName) {
        return enumName.substring(0, enumName.length() - 4);
    }
}
