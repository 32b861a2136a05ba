CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, skill_id INTEGER NOT NULL, task_id INTEGER NOT NULL DEFAULT 0, date INTEGER NOT NULL);
INSERT INTO skill (_id, name, level, exp, base) VALUES (1, 'Character', 1, 0, 1);
