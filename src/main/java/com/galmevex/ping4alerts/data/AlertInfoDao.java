/*
 * Extends the standard ORMLite DAO for AlertInfo so that deleting an alert also removes its
 * geometry rows, using the GeometryInfo DAO supplied at construction.
 */
package com.galmevex.ping4alerts.data;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class AlertInfoDao extends BaseDaoImpl<AlertInfo, Integer> {

  private Dao<GeometryInfo, Integer> geometryInfoDao;

  public AlertInfoDao(ConnectionSource cs, Dao<GeometryInfo, Integer> geometryInfoDao) throws SQLException {
    super(cs, AlertInfo.class);
    this.geometryInfoDao = geometryInfoDao;
  }

  @Override
  public int delete(AlertInfo info) throws SQLException {
    // delete associated geometries first
    DeleteBuilder<GeometryInfo, Integer> delBuilder = geometryInfoDao.deleteBuilder();
    // Matches geometries on the alertInfo_id column holding this alert's generated id. They are
    // removed before the alert row, so none is left pointing at a missing alert.
    delBuilder.where().eq("alertInfo_id", info.get_id());
    geometryInfoDao.delete(delBuilder.prepare());

    // then delete the main AlertInfo object and return
    return super.delete(info);
  }

  /**
   * Plain pass-through to the base implementation.
   */
  @Override
  public List<AlertInfo> queryForMatching(AlertInfo info) throws SQLException {
    return super.queryForMatching(info);
  }

}
