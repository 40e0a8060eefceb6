-- Stand-in server seed (see StubServer): server-only catalogue data, not part of the offline dmec.db: users' collections.
CREATE TABLE App_UserCollect (collectId INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, compId INTEGER NOT NULL,
  collectDate TEXT);
INSERT INTO App_UserCollect (userId, compId, collectDate) VALUES
  (1, 1, '2024-11-02T10:15:00'), (1, 21, '2024-11-05T14:30:00'), (1, 26, '2024-11-09T09:05:00');
