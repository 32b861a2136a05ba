ALTER TABLE assignment ADD COLUMN name_string_id INTEGER;
ALTER TABLE assignment ADD COLUMN body_string_id INTEGER;
