/*
 * Builds the Netty channel pipeline for each client connection. Inbound bytes are cut into
 * varint-length frames, decoded into protobuf messages and passed to the message handler, while
 * outbound messages are encoded and then given their length prefix. The context, image cache and
 * image request queue passed to the constructor go to every handler created, so all connections
 * made through one factory share them with whoever supplied them.
 */
package ru.allaro.rlrpg.app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.util.Pair;

import java.util.LinkedList;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.HashedWheelTimer;
import org.jboss.netty.util.Timer;

/**
 * One timer is shared by every pipeline that any factory creates, while each pipeline gets its own
 * handlers.
 */
public class ClientPipelineFactory implements ChannelPipelineFactory {

  private Context context;
  private LruCache<Integer, Pair<Bitmap, Long>> mMemoryCache;
  private LinkedList<Integer> imageRequestsQueue;
  /**
   * Seconds without any read before the read timeout fires, here five minutes.
   */
  private final int READ_TIMEOUT = 300;
  private static final Timer timer = new HashedWheelTimer();

  public ClientPipelineFactory(Context aContext, LruCache<Integer, Pair<Bitmap, Long>> aMemoryCache, LinkedList<Integer> aImageRequestsQueue) {
    context = aContext;
    mMemoryCache = aMemoryCache;
    imageRequestsQueue = aImageRequestsQueue;
  }
  @Override
  public ChannelPipeline getPipeline() throws Exception {
    ChannelPipeline pipeline = Channels.pipeline();
    pipeline.addLast("reader", new ReadTimeoutHandler(timer, READ_TIMEOUT));
    pipeline.addLast("frameDecoder", new ProtobufVarint32FrameDecoder());
    pipeline.addLast("protobufDecoder", new RlrpgProtoDecoder());
    // Netty passes outbound messages from the last handler back to the first, so the encoder added
    // after the prepender serializes the message first and the prepender then adds its length.
    pipeline.addLast("proto32", new ProtobufVarint32LengthFieldPrepender());
    pipeline.addLast("protobufEncoder", new RlrpgProtoEncoder());
    pipeline.addLast("handler", new ProtoMessageHandler(context, mMemoryCache, imageRequestsQueue));
    return pipeline;
  }
}
