/*
 * Maps achievements between the local domain object and the protobuf message, copying name,
 * description and image id by hand in each direction; the unlocked state is never written to the
 * message.
 */
package ru.allaro.rlrpg.app.net;

import ru.allaro.rlrpg.app.domain.Achievement;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

/**
 * Конвертер объекта достижения в протобаф-объект
 */
public class AchievementConverter {

  public static Achievement convert(RlrpgProto.Achievement aProtoAchievement) {
    Achievement achievement = new Achievement();
    achievement.setName(aProtoAchievement.getName());
    achievement.setDescription(aProtoAchievement.getDescription());
    achievement.setImageId(aProtoAchievement.getImage());
    // Every achievement read from a message is marked unlocked, whatever the message holds.
    achievement.setUnlocked(true);
    return achievement;
  }

  public static RlrpgProto.Achievement convert(Achievement aAchievement) {
    RlrpgProto.Achievement.Builder achievementProto = RlrpgProto.Achievement.newBuilder();
    achievementProto.setName(aAchievement.getName());
    achievementProto.setDescription(aAchievement.getDescription());
    achievementProto.setImage(aAchievement.getImageId());
    return achievementProto.build();
  }
}
