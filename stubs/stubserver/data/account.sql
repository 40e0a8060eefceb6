-- Stand-in server seed (see StubServer): users, sessions, behaviour log, suggestions, app releases.
-- Test user: loginName "test", password "123456".
CREATE TABLE App_User (userId INTEGER PRIMARY KEY AUTOINCREMENT, userName TEXT NOT NULL UNIQUE, password TEXT NOT NULL,
  name TEXT, company TEXT, duty INTEGER, mobile TEXT, bindAuthority INTEGER NOT NULL DEFAULT 0);
INSERT INTO App_User (userId, userName, password, name, company, duty, mobile, bindAuthority) VALUES
  (1, 'test', '123456', '张三', '示例农牧集团', 1, '13800000001', 1),
  (2, 'lisi', '654321', '李四', '示例农牧集团', 3, '13800000002', 0),
  (3, 'wangwu', 'abc123', '王五', '示例饲料公司', 5, '13800000003', 0);
CREATE TABLE App_Session (sessionId TEXT PRIMARY KEY, userId INTEGER NOT NULL, loginTime TEXT);
CREATE TABLE App_UserBehavior (id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER, modleName TEXT,
  behaviorType INTEGER, compId TEXT, actionTime TEXT);
CREATE TABLE App_Suggestion (id INTEGER PRIMARY KEY AUTOINCREMENT, userId INTEGER NOT NULL, suggestion TEXT NOT NULL,
  suggestionDate TEXT NOT NULL, reply TEXT, replyDate TEXT);
INSERT INTO App_Suggestion (userId, suggestion, suggestionDate, reply, replyDate) VALUES
  (1, '希望预警列表可以按养殖场筛选。', '2024-03-02T09:15:00', '感谢建议，下个版本会加入按养殖场筛选。', '2024-03-04T10:00:00'),
  (1, '视频页面切换通道时有点慢。', '2024-04-11T16:40:00', NULL, NULL),
  (1, '离线数据包能否在后台下载？', '2024-05-20T08:05:00', '已记录，我们会评估后台下载方案。', '2024-05-21T14:30:00'),
  (2, '产品参数对比希望支持导出。', '2024-04-01T11:20:00', NULL, NULL);
-- App releases: the newest row is the current one; filePath is relative to stubserver/files/.
CREATE TABLE App_Release (id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT NOT NULL, filePath TEXT NOT NULL);
INSERT INTO App_Release (version, filePath) VALUES ('1.0.1', 'app/dmec_app_1.0.1.apk');
