/*
 * Copies a user's id, name and selected flag between the app's domain User and the protobuf User,
 * in both directions.
 */
package ru.allaro.rlrpg.app.net;

import ru.allaro.rlrpg.app.domain.User;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

public class UserConverter {

    /**
     * Only id, name and selected are carried over; a null name would make the protobuf builder
     * throw.
     */
    public static RlrpgProto.User convert(User user) {
        RlrpgProto.User.Builder userBuilder = RlrpgProto.User.newBuilder();
        userBuilder.setId(user.getId());
        userBuilder.setName(user.getName());
        userBuilder.setSelected(user.isSelected());
        return userBuilder.build();
    }

    /**
     * Returns a new domain User built from the same three fields.
     */
    public static User convert(RlrpgProto.User userProto) {
        User user = new User();
        user.setId(userProto.getId());
        user.setName(userProto.getName());
        user.setSelected(userProto.getSelected());
        return user;
    }


}
