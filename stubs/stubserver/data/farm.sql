-- Stand-in server seed (see StubServer): farms, houses, meters, alarms, video devices, sensors, daily records.
-- Times are epoch milliseconds relative to the server's start, so the app's "last 24 h" windows hold data.
CREATE TABLE Farm_Type (typeId INTEGER PRIMARY KEY, typeName TEXT NOT NULL, searchType TEXT NOT NULL);
INSERT INTO Farm_Type VALUES (1, '孵化场', 'btn_searchHatchery'), (2, '养猪场', 'btn_searchRaisePig'),
  (3, '种猪场', 'btn_searchBoarPig'), (4, '养鸡场', 'btn_searchRaiseChicken'), (5, '种鸡场', 'btn_searchBoarChicken');
CREATE TABLE Farm_Department (departmentId INTEGER PRIMARY KEY, departmentName TEXT NOT NULL, companyName TEXT NOT NULL);
INSERT INTO Farm_Department VALUES (1, '养猪事业部', '示例农牧集团'), (2, '养禽事业部', '示例农牧集团');
CREATE TABLE Farm (farmId INTEGER PRIMARY KEY, farmName TEXT NOT NULL, typeId INTEGER NOT NULL, departmentId INTEGER NOT NULL,
  farmerName TEXT, farmerMobileTel TEXT, address TEXT, isOnLine INTEGER NOT NULL, longitude REAL, latitude REAL);
INSERT INTO Farm VALUES
  (1, '东山养猪场', 2, 1, '陈伟', '13900000001', '示例省东山县东山镇一号', 1, 112.04, 22.91),
  (2, '西岭种鸡场', 5, 2, '林芳', '13900000002', '示例省西岭县西岭村八号', 1, 111.95, 22.76),
  (3, '南坪孵化场', 1, 2, '黄强', '13900000003', '示例省南坪县工业路三号', 0, NULL, NULL),
  (4, '北湖养鸡场', 4, 2, '周敏', '13900000004', '示例省北湖县湖滨路六号', 1, 112.20, 23.05);
-- The farms each user follows ("my farms").
CREATE TABLE Farm_User (userId INTEGER NOT NULL, farmId INTEGER NOT NULL, PRIMARY KEY (userId, farmId));
INSERT INTO Farm_User VALUES (1, 1), (1, 2), (1, 3), (1, 4), (2, 2), (2, 4);
CREATE TABLE House (houseId INTEGER PRIMARY KEY, farmId INTEGER NOT NULL, houseCode TEXT NOT NULL);
INSERT INTO House VALUES (1, 1, 'A01'), (2, 1, 'A02'), (3, 1, 'A03'), (4, 2, 'B01'), (5, 2, 'B02'), (6, 3, 'C01'),
  (7, 4, 'D01'), (8, 4, 'D02');
-- meter: the reading an alarm type watches (NULL for the switch types 30-32, which have no value).
CREATE TABLE Alarm_Type (alarmTypeId INTEGER PRIMARY KEY, typeName TEXT NOT NULL, meter TEXT, meterName TEXT NOT NULL, unit TEXT);
INSERT INTO Alarm_Type VALUES (1, '高温', 'temperature', '温度', '℃'), (2, '低温', 'temperature', '温度', '℃'),
  (3, '湿度异常', 'humidity', '湿度', '%'), (4, '氨气超标', 'ammonia', '氨气', 'ppm'), (5, '二氧化碳超标', 'co2', '二氧化碳', 'ppm'),
  (6, '光照异常', 'illumination', '光照', 'lux'), (30, '断电', NULL, '供电', NULL), (31, '设备离线', NULL, '网络', NULL),
  (32, '门禁异常', NULL, '门禁', NULL);
-- stateId: 0 happening, 1 closed, 2 processing; handleState: 0 none, 1 handling, 2 handled, 3 timeout.
CREATE TABLE Alarm (alarmId INTEGER PRIMARY KEY, houseId INTEGER NOT NULL, alarmTypeId INTEGER NOT NULL, alarmGrade INTEGER NOT NULL,
  meterValue TEXT NOT NULL, result TEXT NOT NULL, happenTime INTEGER NOT NULL, happenReason TEXT, stateId INTEGER NOT NULL,
  handleState INTEGER NOT NULL, failureCause TEXT, handleDescription TEXT, handleUserId INTEGER, handleTime INTEGER);
INSERT INTO Alarm (alarmId, houseId, alarmTypeId, alarmGrade, meterValue, result, happenTime, happenReason, stateId, handleState,
  failureCause, handleDescription) VALUES
  (1, 1, 1, 3, '35.6', '温度高于上限32℃', (strftime('%s','now') - 1800) * 1000, '风机故障', 0, 0, NULL, NULL),
  (2, 1, 4, 2, '28', '氨气高于上限25ppm', (strftime('%s','now') - 3 * 3600) * 1000, NULL, 0, 0, NULL, NULL),
  (3, 2, 3, 1, '86', '湿度高于上限80%', (strftime('%s','now') - 5 * 3600) * 1000, NULL, 2, 1, NULL, NULL),
  (4, 2, 2, 2, '14.2', '温度低于下限16℃', (strftime('%s','now') - 8 * 3600) * 1000, '保温灯损坏', 1, 0, NULL, NULL),
  (5, 3, 5, 1, '3200', '二氧化碳高于上限3000ppm', (strftime('%s','now') - 11 * 3600) * 1000, NULL, 0, 0, NULL, NULL),
  (6, 3, 30, 3, '0', '栏舍断电', (strftime('%s','now') - 14 * 3600) * 1000, '线路跳闸', 1, 2, '线路跳闸', '更换空气开关后恢复供电'),
  (7, 1, 6, 1, '12', '光照低于下限20lux', (strftime('%s','now') - 20 * 3600) * 1000, NULL, 1, 2, '灯管老化', '更换灯管'),
  (8, 4, 1, 2, '33.1', '温度高于上限32℃', (strftime('%s','now') - 2 * 3600) * 1000, NULL, 0, 0, NULL, NULL),
  (9, 4, 31, 3, '0', '环控设备离线', (strftime('%s','now') - 4 * 3600) * 1000, '网络中断', 0, 0, NULL, NULL),
  (10, 5, 3, 1, '82', '湿度高于上限80%', (strftime('%s','now') - 6 * 3600) * 1000, NULL, 2, 1, NULL, NULL),
  (11, 5, 4, 2, '26.5', '氨气高于上限25ppm', (strftime('%s','now') - 9 * 3600) * 1000, NULL, 1, 0, NULL, NULL),
  (12, 4, 2, 1, '15.4', '温度低于下限16℃', (strftime('%s','now') - 13 * 3600) * 1000, NULL, 0, 0, NULL, NULL),
  (13, 5, 32, 2, '1', '门禁未关闭', (strftime('%s','now') - 16 * 3600) * 1000, NULL, 0, 0, NULL, NULL),
  (14, 4, 5, 3, '3600', '二氧化碳高于上限3000ppm', (strftime('%s','now') - 22 * 3600) * 1000, '通风不足', 1, 2, '通风量不足', '增开两台风机'),
  (15, 7, 1, 2, '32.8', '温度高于上限32℃', (strftime('%s','now') - 26 * 3600) * 1000, NULL, 1, 2, '水帘停用', '启用水帘降温'),
  (16, 8, 3, 1, '84', '湿度高于上限80%', (strftime('%s','now') - 30 * 3600) * 1000, NULL, 1, 2, '饮水线漏水', '修复饮水线'),
  (17, 7, 30, 3, '0', '栏舍断电', (strftime('%s','now') - 40 * 3600) * 1000, NULL, 1, 2, '检修停电', '检修完成恢复供电'),
  (18, 1, 1, 2, '33.4', '温度高于上限32℃', (strftime('%s','now') - 30 * 3600) * 1000, NULL, 1, 3, NULL, NULL),
  (19, 2, 4, 3, '31', '氨气高于上限25ppm', (strftime('%s','now') - 34 * 3600) * 1000, NULL, 0, 3, NULL, NULL),
  (20, 3, 2, 1, '15.8', '温度低于下限16℃', (strftime('%s','now') - 44 * 3600) * 1000, NULL, 1, 2, '夜间降温', '调高加热温度');
CREATE TABLE Farm_Video (deviceId INTEGER PRIMARY KEY, farmId INTEGER NOT NULL, deviceName TEXT, farmIp TEXT NOT NULL,
  devicePort INTEGER, userName TEXT NOT NULL, passWord TEXT NOT NULL);
INSERT INTO Farm_Video VALUES (1, 1, '东山一号录像机', '127.0.0.1', 8000, 'admin', 'dvr12345'),
  (2, 1, '东山二号录像机', '127.0.0.1', NULL, 'viewer', 'dvr67890'), (3, 4, '北湖录像机', '127.0.0.1', 8000, 'admin', 'dvr24680');
CREATE TABLE Sensor (sensorId INTEGER PRIMARY KEY, houseId INTEGER NOT NULL, sensorCode TEXT NOT NULL, meter TEXT NOT NULL, bindTime TEXT);
INSERT INTO Sensor VALUES (1, 1, 'T-0101', 'temperature', '2024-02-01'), (2, 1, 'N-0101', 'ammonia', '2024-02-01'),
  (3, 2, 'T-0201', 'temperature', '2024-02-03'), (4, 2, 'H-0201', 'humidity', '2024-02-03'), (5, 4, 'T-0401', 'temperature', '2024-03-12'),
  (6, 7, 'T-0701', 'temperature', '2024-03-15');
-- Hourly readings of the last 48 hours for every house and meter.
CREATE TABLE House_Reading (houseId INTEGER NOT NULL, meter TEXT NOT NULL, readTime INTEGER NOT NULL, value REAL NOT NULL);
INSERT INTO House_Reading (houseId, meter, readTime, value)
  WITH RECURSIVE hours(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM hours WHERE n < 48),
  meters(meter, base, step) AS (VALUES ('temperature', 22.0, 1.1), ('humidity', 60.0, 2.5), ('ammonia', 8.0, 1.5),
    ('co2', 1500.0, 120.0), ('illumination', 30.0, 4.0))
  SELECT houseId, meter, (strftime('%s','now') - n * 3600) * 1000, round(base + houseId * step / 3 + ((houseId * 7 + n * 5) % 11) * step, 1)
  FROM House, hours, meters;
-- Daily water, electricity, feed and weighing records of the last 7 days.
CREATE TABLE Farm_Daily (farmId INTEGER NOT NULL, day TEXT NOT NULL, water REAL, electricity REAL, feed REAL,
  avgWeight REAL, weighCount INTEGER);
INSERT INTO Farm_Daily (farmId, day, water, electricity, feed, avgWeight, weighCount)
  WITH RECURSIVE days(n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM days WHERE n < 6)
  SELECT farmId, date('now', '-' || n || ' day'), 40 + farmId * 6 + (n * 3) % 7, 300 + farmId * 25 + (n * 11) % 40,
    2.5 + farmId * 0.8 + (n % 3) * 0.2, CASE typeId WHEN 2 THEN 95.0 - n * 0.9 WHEN 3 THEN 160.0 - n * 0.4 ELSE 2.1 - n * 0.05 END,
    20 + (n * 3) % 5
  FROM Farm, days;
