-- Controller ("hardware") database that the app reaches over JDBC; its address, name, user and
-- password come from the group's Firebase hw node. Re-running this file resets it to the sample.
DROP TABLE IF EXISTS settings, dept, dept_counter, Counter, log, display, queue, skip, audio;

CREATE TABLE settings (gId VARCHAR(64) PRIMARY KEY, sqn INT NOT NULL DEFAULT 1, sqnNo INT NOT NULL DEFAULT 0);
CREATE TABLE dept (id INT PRIMARY KEY, nm VARCHAR(64) NOT NULL, tkn INT NOT NULL DEFAULT 0, rgb VARCHAR(16) NOT NULL);
CREATE TABLE dept_counter (deptId INT NOT NULL, cId INT NOT NULL);
CREATE TABLE Counter (id INT PRIMARY KEY, nm VARCHAR(64) NOT NULL, tkn VARCHAR(16));
CREATE TABLE log (id INT AUTO_INCREMENT PRIMARY KEY, deptNm VARCHAR(64), nm VARCHAR(64), dt DATETIME, tkn VARCHAR(16),
  deptId INT, cId INT, iTm DATETIME, cNm VARCHAR(64), skip TINYINT NOT NULL DEFAULT 0);
CREATE TABLE display (cNm VARCHAR(64), cId INT, dt DATETIME, tkn VARCHAR(16), nm VARCHAR(64), logId INT, deptId INT, deptNm VARCHAR(64));
CREATE TABLE queue (deptNm VARCHAR(64), deptId INT, dt DATETIME, tkn VARCHAR(16), nm VARCHAR(64), logId INT);
CREATE TABLE skip (cNm VARCHAR(64), cId INT, dt DATETIME, tkn VARCHAR(16), nm VARCHAR(64), logId INT, deptId INT);
CREATE TABLE audio (play TINYINT NOT NULL DEFAULT 0, tknNo VARCHAR(16));

-- Sample: group grpA numbers group-wide (sqn 1), grpB per department (sqn 2); rgb is "R,G,B".
INSERT INTO settings (gId, sqn, sqnNo) VALUES ('grpA', 1, 0), ('grpB', 2, 0), ('grpS', 1, 0);
INSERT INTO dept (id, nm, tkn, rgb) VALUES (1, 'General', 0, '0,150,136'), (2, 'Billing', 0, '63,81,181'), (3, 'Pharmacy', 0, '230,81,0');
INSERT INTO Counter (id, nm) VALUES (1, 'Counter 1'), (2, 'Counter 2'), (3, 'Counter 3');
INSERT INTO dept_counter (deptId, cId) VALUES (1, 1), (1, 2), (2, 3);
INSERT INTO audio (play, tknNo) VALUES (0, NULL);
