INSERT INTO bos_user (id, name, phone, number) VALUES (1, 'Alice', '13800005678', 'E001');
INSERT INTO bos_devportal_bizapp (id, number, cloudid) VALUES ('app1', 'hr', 'cloud1');
INSERT INTO bos_formmeta (number, bizappid) VALUES ('hr_leave', 'app1');
INSERT INTO bos_watermark (id, texttype, text, type, level, objectid, fontsize, color, globalalpha)
    VALUES (1, '3', '', '1', 'object', 'hr_leave', '14px', '#333', 20);
