-- The bundled database, assets/data.sqlite: rm -f assets/data.sqlite && sqlite3 assets/data.sqlite < data.sql
CREATE TABLE lesson_category (id INTEGER PRIMARY KEY, ident INTEGER, name TEXT, items_count INTEGER, is_active INTEGER);
CREATE TABLE lesson_item (id INTEGER PRIMARY KEY, ident INTEGER, name TEXT, description TEXT, slug TEXT,
  category_ident INTEGER, alternative_names TEXT, sort_order INTEGER, steps_count INTEGER, level TEXT,
  is_base INTEGER, is_active INTEGER, is_paid INTEGER);
CREATE TABLE lesson_step (id INTEGER PRIMARY KEY, item_id INTEGER, step_number INTEGER, description TEXT,
  sort_order INTEGER, frames_count INTEGER, is_active INTEGER);
CREATE TABLE lesson_frame (id INTEGER PRIMARY KEY, item_id INTEGER, step_id INTEGER, sort_order INTEGER, is_active INTEGER);

INSERT INTO lesson_category (ident, name, items_count, is_active) VALUES
  (21, 'Chemistry', 2, 1), (22, 'Physics', 1, 1), (26, 'Optics', 1, 0), (27, 'Magnetism', 0, 1);

INSERT INTO lesson_item (id, ident, name, description, slug, category_ident, alternative_names, sort_order, steps_count, level, is_base, is_active, is_paid) VALUES
  (1, 4000727, 'Dancing raisins', 'Raisins rise and sink in soda water.', 'dancing-raisins', 21, '', 1, 3, 'easy', 1, 1, 0),
  (2, 4000731, 'Egg in a bottle', 'Air pressure pushes an egg into a bottle.', 'egg-in-a-bottle', 21, '', 2, 5, 'middle', 1, 1, 0),
  (3, 4000750, 'Balloon skewer', 'Push a skewer through a balloon without popping it.', 'balloon-skewer', 22, '', 1, 3, 'easy', 1, 1, 0),
  (4, 4000737, 'Old lesson', 'No longer offered.', 'old-lesson', 21, '', 3, 1, 'easy', 1, 0, 0);

INSERT INTO lesson_step (item_id, step_number, description, sort_order, frames_count, is_active) VALUES
  (1, 1, 'Fill a glass with soda water.', 1, 1, 1),
  (1, 2, 'Drop in a few raisins.', 2, 1, 1),
  (1, 3, 'Watch them rise and sink.', 3, 1, 1),
  (2, 5, 'The egg slips into the bottle.', 5, 1, 1),
  (2, 4, 'Set the egg on the neck.', 4, 5, 1),
  (2, 3, 'Drop the burning paper in.', 3, 3, 1),
  (2, 2, 'Light a strip of paper.', 2, 6, 1),
  (2, 1, 'Peel a boiled egg.', 1, 1, 1),
  (3, 1, 'Blow up a balloon.', 1, 1, 1),
  (3, 2, 'Push the skewer in by the knot.', 2, 5, 1),
  (3, 3, 'Bring it out at the dark top.', 3, 1, 1),
  (3, 4, 'An old step.', 4, 1, 0);
