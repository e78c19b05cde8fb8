-- Tables that only the stand-ins in stubs/ read and write. Safe to load again.

create table if not exists users (
    login varchar primary key,
    admin boolean not null default false
);

create table if not exists user_habilitations (
    login varchar not null,
    code varchar not null,
    primary key (login, code)
);

create table if not exists user_stations (
    login varchar not null,
    stationtype varchar not null,
    code varchar not null,
    accesstype varchar
);

create table if not exists catchments (
    id integer primary key,
    code varchar not null,
    name varchar,
    department varchar,
    comment varchar
);

create table if not exists catchment_points (
    idcatchment integer not null,
    code varchar not null,
    stationtype varchar,
    mainpoint boolean
);

-- pesticides and listsumpesticides: parameter codes separated by commas; periods: years
create table if not exists catchment_user_params (
    login varchar primary key,
    startperiod varchar,
    endperiod varchar,
    pesticides varchar,
    listsumpesticides varchar,
    excludeproducers boolean
);

create table if not exists sdage (
    code varchar not null,
    name varchar,
    startdate timestamp,
    enddate timestamp
);

create table if not exists qualitometres (
    id integer primary key,
    code varchar not null,
    stationtype varchar
);

create table if not exists job_logs (
    id serial primary key,
    jobexecutionid bigint not null,
    state varchar not null,
    message varchar,
    value varchar,
    logdate timestamp not null
);
