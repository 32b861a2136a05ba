UPDATE history SET value=(SELECT task.exp FROM task WHERE task._id=history.task_id) WHERE value IS NULL AND task_id != 0;
UPDATE history SET value=(SELECT assignment.exp_reward FROM assignment WHERE assignment._id=history.assignment_id) WHERE value IS NULL AND task_id = 0 AND assignment_id != 0;
