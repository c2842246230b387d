-- 聚类任务表，字段与 TaskInfo 一一对应（progress 为计算值，不入库）
CREATE TABLE IF NOT EXISTS task_info (
    taskId INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    taskName VARCHAR(255),
    dataTableName VARCHAR(255),
    dataPrimaryKeyName VARCHAR(255),
    calculateModule VARCHAR(255),
    creator VARCHAR(255),
    createTime DATETIME(3),
    finishTime DATETIME(3),
    description TEXT,
    datasetPath VARCHAR(1024),
    portraitSubject VARCHAR(255),
    kK INT,
    kMeasure VARCHAR(255),
    kConvergenceDelta DOUBLE,
    kMaxIterations INT,
    kClassificationThreshold DOUBLE,
    isFinished INT NOT NULL DEFAULT 0,
    runTimes INT NOT NULL DEFAULT 0
);
