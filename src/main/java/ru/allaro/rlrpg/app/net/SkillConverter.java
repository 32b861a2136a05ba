/*
 * Copies a skill's id, level, name and exp between the app's domain Skill and the protobuf Skill,
 * in both directions.
 */
package ru.allaro.rlrpg.app.net;

import ru.allaro.rlrpg.app.domain.Skill;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

public class SkillConverter {

    /**
     * All four fields are set explicitly; a null name would make the protobuf builder throw.
     */
    public static RlrpgProto.Skill convert(Skill skill) {
        RlrpgProto.Skill.Builder skillBuilder = RlrpgProto.Skill.newBuilder();
        skillBuilder.setId(skill.getId());
        skillBuilder.setLevel(skill.getLevel());
        skillBuilder.setName(skill.getName());
        skillBuilder.setExp(skill.getExp());
        return skillBuilder.build();
    }

    /**
     * Returns a new domain object, and fields unset in the proto arrive as protobuf defaults.
     */
    public static Skill convert(RlrpgProto.Skill skillProto) {
        Skill skill = new Skill();
        skill.setId(skillProto.getId());
        skill.setLevel(skillProto.getLevel());
        skill.setName(skillProto.getName());
        skill.setExp(skillProto.getExp());
        return skill;
    }
}
