/*
 * Decodes each frame as a WrapperMessage, then rebuilds the message it carries. The wrapper's type
 * picks a default instance from the message map, and its data bytes are parsed into a new message
 * of that class, after gunzipping when the compressed flag is set. Later handlers therefore
 * receive the concrete message, not the wrapper.
 */
package ru.allaro.rlrpg.app.net;

import com.google.protobuf.Message;

import java.util.zip.GZIPInputStream;

import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.protobuf.ProtobufDecoder;

import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

public class RlrpgProtoDecoder extends ProtobufDecoder {
    public RlrpgProtoDecoder() {
        super(RlrpgProto.WrapperMessage.getDefaultInstance());
    }

    /**
     * Built once per decoder instance from every Type value.
     */
    private ProtobufMessageMap protobufMessageMap = new ProtobufMessageMap("ru.allaro.rlrpg.app.protobuf.RlrpgProto", RlrpgProto.Type.values());

    @Override
    protected Object decode(
            ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
        return getReceivedProtoMessage((RlrpgProto.WrapperMessage) super.decode(ctx, channel, msg));
    }

    private Message getReceivedProtoMessage(RlrpgProto.WrapperMessage wrapperMessage) throws Exception {
        Message.Builder builder = protobufMessageMap.getDefaultInstanseProtoMessage(wrapperMessage.getType()).newBuilderForType();
        if (wrapperMessage.getCompressed()) {
            // The stream is closed in finally, even when parsing throws.
            GZIPInputStream in = new GZIPInputStream(wrapperMessage.getData().newInput());
            try {
                return builder.mergeFrom(in).build();
            } finally {
                in.close();
            }
        } else {
            return builder.mergeFrom(wrapperMessage.getData()).build();
        }
    }

}
