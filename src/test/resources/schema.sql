create table t_user (id_ varchar(64) primary key, name_ varchar(64), code_ varchar(64));
