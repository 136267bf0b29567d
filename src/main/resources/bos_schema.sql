-- The tables that the watermark reads, created where missing when the database is opened.
CREATE TABLE IF NOT EXISTS bos_watermark (id BIGINT PRIMARY KEY, texttype VARCHAR(10), text VARCHAR(500),
    picture VARCHAR(500), type VARCHAR(10), level VARCHAR(20), objectid VARCHAR(100), fontsize VARCHAR(20),
    color VARCHAR(20), globalalpha INT, plugin VARCHAR(2000), addpreviewwatermark BOOLEAN, adddownloadwatermark BOOLEAN);
CREATE TABLE IF NOT EXISTS bos_user (id BIGINT PRIMARY KEY, name VARCHAR(100), phone VARCHAR(50), number VARCHAR(50));
-- Form metadata: the app a form belongs to.
CREATE TABLE IF NOT EXISTS bos_formmeta (number VARCHAR(100) PRIMARY KEY, bizappid VARCHAR(100));
-- App metadata: the app's number and the cloud it belongs to.
CREATE TABLE IF NOT EXISTS bos_devportal_bizapp (id VARCHAR(100) PRIMARY KEY, number VARCHAR(100), cloudid VARCHAR(100));
