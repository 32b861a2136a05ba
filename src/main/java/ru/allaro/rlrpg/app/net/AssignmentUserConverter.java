/*
 * Copies the started, completed and submitted flags of a user's progress on an assignment between
 * the domain object and the protobuf message.
 */
package ru.allaro.rlrpg.app.net;

import ru.allaro.rlrpg.app.domain.AssignmentUser;
import ru.allaro.rlrpg.app.protobuf.RlrpgProto;

public class AssignmentUserConverter {

  /**
   * Returns the unbuilt builder with only the three flags set, so other fields such as the
   * assignment and user ids stay unset unless they are added before build().
   */
  public static RlrpgProto.AssignmentUser.Builder convert(AssignmentUser aAssignmentUser) {
    RlrpgProto.AssignmentUser.Builder assignmentUserProto = RlrpgProto.AssignmentUser.newBuilder();
    assignmentUserProto.setStarted(aAssignmentUser.isStarted());
    assignmentUserProto.setCompleted(aAssignmentUser.isCompleted());
    assignmentUserProto.setSubmitted(aAssignmentUser.isSubmitted());
    return assignmentUserProto;
  }

  public static AssignmentUser convert(RlrpgProto.AssignmentUser aProtoAssignmentUser) {
    AssignmentUser assignmentUser = new AssignmentUser();
    assignmentUser.setStarted(aProtoAssignmentUser.getStarted());
    assignmentUser.setCompleted(aProtoAssignmentUser.getCompleted());
    assignmentUser.setSubmitted(aProtoAssignmentUser.getSubmitted());
    return assignmentUser;
  }
}
