// Stand-in for the app's sync server: a small working server that speaks the app's protocol (Netty 3,
// varint framing, WrapperMessage, gzip past 256 bytes) on port 4455 and keeps all its state in memory.
// Friendships are its own data, given when it starts as "name:name" pairs (a pair given one way only is
// a pending request from the first to the second); user images likewise as "name=file".
package syncserver;

import com.google.protobuf.Message;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.group.DefaultChannelGroup;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import org.jboss.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;

import ru.allaro.rlrpg.app.net.RlrpgProtoDecoder;
import ru.allaro.rlrpg.app.net.RlrpgProtoEncoder;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

public class SyncServer {
    public static final int PORT = 4455;
    static final int LOGIN_OK = 1;
    static final int LOGIN_ALREADY_USED = 2;
    static final int LOGIN_FAIL = 3;

    private static class User {
        int id;
        String name;
        String password;
        List<RlrpgProto.Skill> skills = new ArrayList<>();
        List<RlrpgProto.Achievement> achievements = new ArrayList<>();
    }

    private static class Assignment {
        RlrpgProto.Assignment data;
        long changed;
        /** The users it is given to, by id, with their states. */
        Map<Integer, RlrpgProto.AssignmentUser> users = new LinkedHashMap<>();
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<Integer, Assignment> assignments = new LinkedHashMap<>();
    /** "from:to" pairs of user names; both ways make a friendship, one way a request. */
    private final Set<String> friendships = new HashSet<>();
    private final List<String> reported = new ArrayList<>();
    /** User images by user name, with the time each was given. */
    private final Map<String, byte[]> images = new LinkedHashMap<>();
    private final Map<String, Long> imageTimes = new LinkedHashMap<>();
    private int lastAssignmentId;

    private final DefaultChannelGroup channels = new DefaultChannelGroup("sync");
    private ServerBootstrap bootstrap;

    /** Starts a server on host:port with the given "name:name" friendships. */
    public static SyncServer start(String host, int port, String... friendships) {
        SyncServer server = new SyncServer();
        for (String pair : friendships) {
            server.friendships.add(pair);
        }
        server.bootstrap = new ServerBootstrap(new NioServerSocketChannelFactory(
                Executors.newCachedThreadPool(), Executors.newCachedThreadPool()));
        server.bootstrap.setOption("reuseAddress", true);
        server.bootstrap.setPipelineFactory(new ChannelPipelineFactory() {
            @Override
            public ChannelPipeline getPipeline() {
                ChannelPipeline pipeline = Channels.pipeline();
                pipeline.addLast("frameDecoder", new ProtobufVarint32FrameDecoder());
                pipeline.addLast("protobufDecoder", new RlrpgProtoDecoder());
                pipeline.addLast("proto32", new ProtobufVarint32LengthFieldPrepender());
                pipeline.addLast("protobufEncoder", new RlrpgProtoEncoder());
                pipeline.addLast("handler", server.new Handler());
                return pipeline;
            }
        });
        server.channels.add(server.bootstrap.bind(new InetSocketAddress(host, port)));
        return server;
    }

    public void stop() {
        channels.close().awaitUninterruptibly();
        bootstrap.releaseExternalResources();
    }

    /** Gives the named user an image (PNG or JPEG bytes), dated now. */
    public synchronized void setImage(String userName, byte[] image) {
        images.put(userName, image);
        imageTimes.put(userName, now());
    }

    /** The number of apps connected now. */
    public int clients() {
        return channels.size() - 1;
    }

    /** Names of the users reported, in order. */
    public synchronized List<String> reported() {
        return new ArrayList<>(reported);
    }

    /** Runs the server on rlrpg.host (localhost by default) until the process ends. */
    public static void main(String[] args) throws Exception {
        List<String> pairs = new ArrayList<>();
        List<String> images = new ArrayList<>();
        for (String arg : args) {
            (arg.contains("=") ? images : pairs).add(arg);
        }
        String host = System.getProperty("rlrpg.host", "localhost");
        SyncServer server = start(host, PORT, pairs.toArray(new String[0]));
        for (String image : images) {
            String[] nameFile = image.split("=", 2);
            server.setImage(nameFile[0], Files.readAllBytes(Paths.get(nameFile[1])));
        }
        System.out.println("Sync server on " + host + ":" + PORT + ", friendships " + pairs + ", images " + images);
        Thread.currentThread().join();
    }

    /** The server's time, in seconds as the app keeps it. */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private class Handler extends SimpleChannelUpstreamHandler {
        @Override
        public void channelOpen(ChannelHandlerContext ctx, ChannelStateEvent e) {
            channels.add(e.getChannel());
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
            for (Message answer : answer(e.getMessage())) {
                e.getChannel().write(answer);
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
            System.err.println("sync server: " + e.getCause());
            e.getChannel().close();
        }
    }

    /** The answers to one message from the app, in the order they are sent. */
    synchronized List<Message> answer(Object message) {
        List<Message> out = new ArrayList<>();
        if (message instanceof RlrpgProto.RegisterMessage) {
            RlrpgProto.RegisterMessage register = (RlrpgProto.RegisterMessage) message;
            RlrpgProto.LoginResponse.Builder response = RlrpgProto.LoginResponse.newBuilder();
            if (users.containsKey(register.getName())) {
                response.setCode(LOGIN_ALREADY_USED);
            } else {
                User user = new User();
                user.id = users.size() + 1;
                user.name = register.getName();
                user.password = register.getPassword();
                users.put(user.name, user);
                response.setCode(LOGIN_OK).setUser(proto(user));
            }
            out.add(response.build());
        } else if (message instanceof RlrpgProto.LoginMessage) {
            RlrpgProto.LoginMessage login = (RlrpgProto.LoginMessage) message;
            User user = users.get(login.getName());
            RlrpgProto.LoginResponse.Builder response = RlrpgProto.LoginResponse.newBuilder();
            if (user == null || !user.password.equals(login.getPassword())) {
                response.setCode(LOGIN_FAIL);
            } else {
                response.setCode(LOGIN_OK).setUser(proto(user));
            }
            out.add(response.build());
        } else if (message instanceof RlrpgProto.AccountDataRequest) {
            out.add(accountData((RlrpgProto.AccountDataRequest) message));
        } else if (message instanceof RlrpgProto.FindUserRequest) {
            String text = ((RlrpgProto.FindUserRequest) message).getName().toLowerCase();
            RlrpgProto.FindUserResponse.Builder response = RlrpgProto.FindUserResponse.newBuilder();
            for (User user : users.values()) {
                if (user.name.toLowerCase().contains(text)) {
                    response.addUser(proto(user));
                }
            }
            out.add(response.build());
        } else if (message instanceof RlrpgProto.SyncRequest) {
            sync((RlrpgProto.SyncRequest) message, out);
        } else if (message instanceof RlrpgProto.CreateUpdateAssignmentMessage) {
            out.add(createUpdate((RlrpgProto.CreateUpdateAssignmentMessage) message));
        } else if (message instanceof RlrpgProto.AssignmentRequest) {
            int id = ((RlrpgProto.AssignmentRequest) message).getAssignmentId();
            RlrpgProto.AssignmentResponse.Builder response = RlrpgProto.AssignmentResponse.newBuilder();
            Assignment assignment = assignments.get(id);
            if (assignment != null) {
                response.setAssignment(assignment.data);
                for (RlrpgProto.AssignmentUser state : assignment.users.values()) {
                    response.addAssignmentUser(state.toBuilder().setUser(proto(byId(state.getUserId()))));
                }
            }
            out.add(response.build());
        } else if (message instanceof RlrpgProto.DeleteAssignmentRequest) {
            int id = ((RlrpgProto.DeleteAssignmentRequest) message).getAssignmentId();
            assignments.remove(id);
            out.add(RlrpgProto.DeleteAssignmentResponse.getDefaultInstance());
        } else if (message instanceof RlrpgProto.UserImageRequest) {
            RlrpgProto.UserImageRequest request = (RlrpgProto.UserImageRequest) message;
            User user = byId(request.getUserId());
            RlrpgProto.UserImageResponse.Builder response = RlrpgProto.UserImageResponse.newBuilder()
                    .setUserId(request.getUserId());
            if (user != null && images.containsKey(user.name)) {
                response.setLastSyncTime(imageTimes.get(user.name));
                if (imageTimes.get(user.name) > request.getLastSyncTime()) {
                    response.setImage(Base64.getEncoder().encodeToString(images.get(user.name)));
                }
            }
            out.add(response.build());
        } else if (message instanceof RlrpgProto.ReportProfileRequest) {
            int id = ((RlrpgProto.ReportProfileRequest) message).getUserId();
            User user = byId(id);
            if (user != null) {
                reported.add(user.name);
            }
            out.add(RlrpgProto.ReportProfileResponse.getDefaultInstance());
        } else if (message instanceof RlrpgProto.AdsSourceRequest) {
            out.add(RlrpgProto.AdsSourceResponse.newBuilder().setSourceId(0).build());
        }
        return out;
    }

    private RlrpgProto.AccountDataResponse accountData(RlrpgProto.AccountDataRequest request) {
        RlrpgProto.AccountDataResponse.Builder response = RlrpgProto.AccountDataResponse.newBuilder();
        User user = byId(request.getUserId());
        if (user == null) {
            return response.setUser(RlrpgProto.User.newBuilder().setId(request.getUserId())).build();
        }
        response.setUser(proto(user));
        if (request.getNeedSkills()) {
            response.addAllSkill(user.skills).addAllAchievement(user.achievements);
        }
        for (User other : users.values()) {
            boolean to = friendships.contains(user.name + ":" + other.name);
            boolean from = friendships.contains(other.name + ":" + user.name);
            if (request.getNeedFriends() && to && from) {
                response.addFriend(proto(other));
            } else if (request.getNeedRequests() && from && !to) {
                response.addFriendFrom(proto(other));
            } else if (request.getNeedRequests() && to && !from) {
                response.addFriendTo(proto(other));
            }
        }
        return response.build();
    }

    /**
     * Keeps the user's skills, achievements and assignment states, then sends the assignments given
     * to the user that it lacks or that changed since its last sync, the ids it holds that are no
     * longer given to it, and the server's time.
     */
    private void sync(RlrpgProto.SyncRequest request, List<Message> out) {
        User user = byId(request.getUserId());
        RlrpgProto.AssignmentMessage.Builder message = RlrpgProto.AssignmentMessage.newBuilder();
        // A user this server does not know (logged out, or from before its start) is sent nothing.
        if (user != null) {
            user.skills = new ArrayList<>(request.getSkillList());
            user.achievements = new ArrayList<>(request.getAchievementList());
            for (RlrpgProto.AssignmentUser state : request.getAssignmentUserList()) {
                Assignment assignment = assignments.get(state.getAssignmentId());
                if (assignment != null && assignment.users.containsKey(user.id)) {
                    assignment.users.put(user.id, state.toBuilder().setUserId(user.id).build());
                }
            }
            for (Assignment assignment : assignments.values()) {
                if (assignment.users.containsKey(user.id)
                        && (!request.getAssignmentIdList().contains(assignment.data.getId())
                        || assignment.changed >= request.getLastSyncTime())) {
                    message.addAssignment(assignment.data);
                }
            }
            for (Integer id : request.getAssignmentIdList()) {
                Assignment assignment = assignments.get(id);
                if (assignment == null || !assignment.users.containsKey(user.id)) {
                    message.addDeletedAssignment(id);
                }
            }
        }
        out.add(message.build());
        out.add(RlrpgProto.SyncComplete.newBuilder().setLastSyncTime(now()).build());
    }

    /** A new assignment (id 0) gets the next id; the users keep their states, the ones left out lose it. */
    private RlrpgProto.CreateUpdateAssignmentResponse createUpdate(RlrpgProto.CreateUpdateAssignmentMessage message) {
        Assignment assignment = assignments.get(message.getAssignment().getId());
        if (assignment == null) {
            assignment = new Assignment();
            int id = ++lastAssignmentId;
            assignments.put(id, assignment);
            assignment.data = message.getAssignment().toBuilder().setId(id).build();
        } else {
            assignment.data = message.getAssignment();
        }
        assignment.changed = now();
        Map<Integer, RlrpgProto.AssignmentUser> given = new LinkedHashMap<>();
        for (RlrpgProto.AssignmentUser state : message.getAssignmentUserList()) {
            int userId = state.getUserId() != 0 ? state.getUserId() : state.getUser().getId();
            RlrpgProto.AssignmentUser kept = assignment.users.get(userId);
            given.put(userId, kept != null ? kept : state.toBuilder().setUserId(userId).clearUser()
                    .setAssignmentId(assignment.data.getId()).build());
        }
        assignment.users = given;
        return RlrpgProto.CreateUpdateAssignmentResponse.getDefaultInstance();
    }

    private User byId(int id) {
        for (User user : users.values()) {
            if (user.id == id) {
                return user;
            }
        }
        return null;
    }

    private static RlrpgProto.User proto(User user) {
        RlrpgProto.User.Builder builder = RlrpgProto.User.newBuilder();
        if (user != null) {
            builder.setId(user.id).setName(user.name);
        }
        return builder.build();
    }
}
