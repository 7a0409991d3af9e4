create table if not exists t_hrcs_rcrelation (fid bigint, fentryid bigint, fuser varchar(255));
