/*
 * Converts assignments between the domain object and the protobuf message, copying name, text,
 * image URL, coin, experience and other rewards, both string ids and the public flag in both
 * directions. Only the outgoing direction guards the nullable ids: a missing id is sent as 0 and a
 * missing author is left unset. The incoming direction copies every field as the message reports
 * it.
 */
package ru.allaro.rlrpg.app.net;

import ru.allaro.rlrpg.app.domain.Assignment;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

/**
 * Конвертер объекта задачи в протобаф-объект
 */
public class AssignmentConverter {

  public static RlrpgProto.Assignment convert(Assignment aAssignment) {
    RlrpgProto.Assignment.Builder assignmentProto = RlrpgProto.Assignment.newBuilder();
    // The id is always set, so an assignment without an id goes out with id 0 rather than an empty
    // field.
    if (aAssignment.getId() != null) {
      assignmentProto.setId(aAssignment.getId());
    } else {
      assignmentProto.setId(0);
    }
    assignmentProto.setName(aAssignment.getName());
    assignmentProto.setText(aAssignment.getText());
    // With no author the field is skipped, so the receiver sees the field's default value.
    if (aAssignment.getAuthorId() != null) {
      assignmentProto.setAuthorId(aAssignment.getAuthorId());
    }
    assignmentProto.setImageUrl(aAssignment.getImageUrl());
    assignmentProto.setRewardCoins(aAssignment.getRewardCoins());
    assignmentProto.setRewardExp(aAssignment.getRewardExp());
    assignmentProto.setReward(aAssignment.getReward());
    assignmentProto.setBodyStringId(aAssignment.getBodyStringId());
    assignmentProto.setNameStringId(aAssignment.getNameStringId());
    assignmentProto.setIsPublic(aAssignment.getIsPublic());
    return assignmentProto.build();
  }
  
  public static Assignment convert(RlrpgProto.Assignment aProtoAssignment) {
    Assignment assignment = new Assignment();
    // Ids arrive as plain values, so an assignment sent with id 0 comes back with id 0, not null.
    assignment.setId(aProtoAssignment.getId());
    assignment.setName(aProtoAssignment.getName());
    assignment.setText(aProtoAssignment.getText());
    assignment.setAuthorId(aProtoAssignment.getAuthorId());
    assignment.setImageUrl(aProtoAssignment.getImageUrl());
    assignment.setRewardCoins(aProtoAssignment.getRewardCoins());
    assignment.setRewardExp(aProtoAssignment.getRewardExp());
    assignment.setReward(aProtoAssignment.getReward());
    assignment.setBodyStringId(aProtoAssignment.getBodyStringId());
    assignment.setNameStringId(aProtoAssignment.getNameStringId());
    assignment.setIsPublic(aProtoAssignment.getIsPublic());
    return assignment;
  }
}
