create table t_svc_attachment (
    fid bigint primary key,
    fnumber varchar,
    fname varchar,
    fsize bigint,
    fsource varchar,
    fidentify varchar,
    fpath varchar,
    fext varchar,
    fcreator bigint,
    fcreatetime timestamp,
    forg bigint,
    fbizappid varchar,
    fenable varchar,
    fstatus varchar,
    fdisktype varchar
);

create table t_bas_filepathmapping (
    ffileid varchar,
    fpath varchar
);
